/*
 * Interface for objects that report through isEnabled whether they are on.
 */
package app.theme;

public interface Toggleable {
    boolean isEnabled();
}
