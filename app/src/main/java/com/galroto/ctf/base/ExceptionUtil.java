package com.galroto.ctf.base;

/**
 * Static helpers for exceptions: exception ids and root causes.
 */
public final class ExceptionUtil {

    /** Prefix of generated exception ids. */
    private static final String EXCEPTION_ID_PREFIX = "exid";

    private ExceptionUtil() {
    }

    /**
     * Returns the id of the given exception. The first {@link SfException} in the cause chain
     * that has an id supplies it. Without one, a new id is generated when <code>create</code>
     * is set, otherwise <code>null</code> is returned.
     *
     * @param throwable the exception (may be <code>null</code>)
     * @param create whether to generate an id when the exception has none
     * @return the exception id, or <code>null</code>
     */
    public static String getExceptionId(Throwable throwable, boolean create) {
        Throwable current = throwable;
        while (current != null) {
            if (current instanceof SfException) {
                String exceptionId = ((SfException) current).getExceptionId();
                if (exceptionId != null && exceptionId.length() > 0) {
                    return exceptionId;
                }
            }
            // a cause that points to itself ends the chain
            current = current.getCause() == current ? null : current.getCause();
        }
        return create ? GuidGenerator.newGuid(EXCEPTION_ID_PREFIX) : null;
    }

    /**
     * Follows the cause chain to its end.
     *
     * @param throwable the exception (may be <code>null</code>)
     * @return the last exception of the cause chain, the exception itself if it has no cause,
     *         or <code>null</code> for <code>null</code>
     */
    public static Throwable fetchRootCause(Throwable throwable) {
        Throwable root = throwable;
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }
}
