/*
 * An Error whose message is required; a null message makes the constructor throw
 * IllegalArgumentException.
 */
package app.errors;

import app.util.NullCheckKt;

public final class NullMessageError extends Error {

    public NullMessageError(String message) {
        super(message);
        if (message == null) {
            NullCheckKt.checkParameterNotNull("message");
            throw null;
        }
    }
}
