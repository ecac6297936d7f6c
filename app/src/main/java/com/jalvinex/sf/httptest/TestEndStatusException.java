package com.jalvinex.sf.httptest;

/**
 * Ends a test run for one user early with a result code (one of the HttpTestCase constants such
 * as NO_SUCH_PROJECT or PERMISSION_DENIED), which is then compared with the result expected for
 * that user.
 */
public class TestEndStatusException extends Exception {

    private static final long serialVersionUID = -1806934553730313648L;

    private final int mReturnCode;

    /**
     * @param returnCode the result of the test run
     */
    public TestEndStatusException(int returnCode) {
        super("Test ended with result " + returnCode);
        mReturnCode = returnCode;
    }

    /**
     * @param cause what ended the test run
     * @param returnCode the result of the test run
     */
    public TestEndStatusException(Throwable cause, int returnCode) {
        super("Test ended with result " + returnCode, cause);
        mReturnCode = returnCode;
    }

    /**
     * @return the result of the test run
     */
    public int getReturnCode() {
        return mReturnCode;
    }
}
