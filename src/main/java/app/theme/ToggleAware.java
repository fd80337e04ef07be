/*
 * Interface that adds nothing beyond the isEnabled method of Toggleable.
 */
package app.theme;

public interface ToggleAware extends Toggleable {
}
