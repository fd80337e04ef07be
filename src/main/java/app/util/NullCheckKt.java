package app.util;

import java.util.Arrays;

import app.errors.NullPointerError;

/**
 * Null and equality checks used by the generated code.
 */
public class NullCheckKt {

    /**
     * Drops the stack frames up to and including the last one from this class.
     *
     * @param throwing the throwable to clean up
     * @param <T>      type of the throwable
     * @return the same throwable
     */
    public static <T extends Throwable> T sanitizeStackTrace(final T throwing) {

        // The last matching frame is kept, so every helper frame from this class is dropped,
        // including nested calls.
        final String amIName = NullCheckKt.class.getName();
        final StackTraceElement[] stack = throwing.getStackTrace();
        final int max = stack.length;
        int index = -1;
        for (int i = 0; i < max; ++i) {
            if (amIName.equals(stack[i].getClassName()))
                index = i;
        }

        // When no frame matches, index goes from -1 to 0 and the whole stack is kept.
        throwing.setStackTrace(Arrays.copyOfRange(stack, ++index, max));

        return throwing;
    }

    /**
     * Throws a <code>NullPointerError</code>.
     */
    public static void throwNullPointer() {
        // Always throws; the helper frames are removed first.
        throw sanitizeStackTrace(new NullPointerError());
    }

    /**
     * Throws <code>IllegalStateException</code> if the value is null.
     *
     * @param param the value to check
     * @param desc  description of the value used in the message
     */
    public static void checkNotNull(final Object param, final String desc) {
        if (param == null)
            throw sanitizeStackTrace(new IllegalStateException(desc + " must not be null"));
    }

    /**
     * Throws <code>IllegalArgumentException</code> naming the calling method and the null parameter.
     *
     * @param param Name of parameter
     */
    public static void checkParameterNotNull(final String param) {

        // A new Throwable's trace starts at this method on every runtime, so index 1 names the
        // caller. The method must be called directly from the checked method.
        final StackTraceElement es = new Throwable().getStackTrace()[1];
        final String className = es.getClassName();
        final String methodName = es.getMethodName();

        // Always throws, so callers' following throw null never runs.
        throw sanitizeStackTrace(
                new IllegalArgumentException("Parameter specified as non-null is null:"
                        + " method " + className + '.' + methodName + ", parameter " + param));
    }

    /**
     * Null-safe equality check.
     *
     * @param actual first value
     * @param goal   second value
     * @return <code>true</code> if both are null or <var>actual</var> equals <var>goal</var>
     */
    public static boolean areEqual(Object actual, Object goal) {
        // The result comes from actual's equals, so an asymmetric equals decides the outcome.
        return actual == null ? goal == null : actual.equals(goal);
    }


}
