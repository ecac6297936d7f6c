package com.galroto.ctf.base;

/**
 * Base class of the checked exceptions of the application: conditions that a caller is expected
 * to handle, such as a missing object or a denied permission. The message passed to the
 * constructor is the error message (many subclasses pass one of their <code>CODE_</code>
 * constants, possibly followed by the offending value).
 */
public class SfApplicationException extends Exception implements SfException {

    private static final long serialVersionUID = -4633716151846451234L;

    /** The id of this exception, generated when first asked for. */
    private String mExceptionId;

    public SfApplicationException() {
        super();
    }

    /**
     * @param errorMessage the error message
     */
    public SfApplicationException(String errorMessage) {
        super(errorMessage);
    }

    /**
     * @param errorMessage the error message
     * @param cause the exception that caused this one
     */
    public SfApplicationException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }

    /**
     * @param cause the exception that caused this one; its description is the error message
     */
    public SfApplicationException(Throwable cause) {
        super(cause);
    }

    /**
     * @return the error message given to the constructor (<code>null</code> if none was given;
     *         the description of the cause if only a cause was given)
     */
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
