/*
 * Checked exception whose message is the raw body of a 422 reply.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

public class OrchApiInvalidInputException extends Exception {

    private static final long serialVersionUID = 5658543368876366988L;

    public OrchApiInvalidInputException(String errors) {
        super(errors);

    }

}
