/*
 * A plain Error with no message or cause, so catch (Exception) blocks let it pass.
 */
package app.errors;

/**
 * Thrown by NullCheckKt.throwNullPointer.
 */
public final class NullPointerError extends Error {

    public NullPointerError() {
        super();
    }
}
