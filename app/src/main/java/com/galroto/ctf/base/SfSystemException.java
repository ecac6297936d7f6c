package com.galroto.ctf.base;

/**
 * Base class of the unchecked exceptions of the application: failures a caller cannot handle,
 * such as a database error or a broken configuration. Checked exceptions of lower layers are
 * wrapped in it.
 */
public class SfSystemException extends RuntimeException implements SfException {

    private static final long serialVersionUID = 8436420385170146655L;

    /** The id of this exception, generated when first asked for. */
    private String mExceptionId;

    public SfSystemException() {
        super();
    }

    /**
     * @param message the error message
     */
    public SfSystemException(String message) {
        super(message);
    }

    /**
     * @param cause the exception that caused this one
     */
    public SfSystemException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message the error message
     * @param cause the exception that caused this one
     */
    public SfSystemException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @return the error message given to the constructor (<code>null</code> if none was given;
     *         the description of the cause if only a cause was given)
     */
    @Override
    public String getErrorMessage() {
        return super.getMessage();
    }

    /**
     * @see com.galroto.ctf.base.SfException#getExceptionId()
     */
    @Override
    public synchronized String getExceptionId() {
        if (mExceptionId == null) {
            mExceptionId = ExceptionUtil.getExceptionId(getCause(), true);
        }
        return mExceptionId;
    }

    /**
     * The exception id is appended, so the logged exception can be found by the id given to
     * the client.
     */
    @Override
    public String toString() {
        return super.toString() + " [" + getExceptionId() + "]";
    }
}
