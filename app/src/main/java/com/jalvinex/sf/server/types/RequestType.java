/*
 * Describes requests as an object type of the SFMAIN application with the code "rqst"; getType
 * returns the one shared instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Type of requests.
 */
public class RequestType extends ObjectType {

    private static final long serialVersionUID = 1L;

    /**
     * Built once when the class loads; the private constructor prevents any other instance.
     */
    private static final RequestType smType = new RequestType();

    private RequestType() {
        super(SFMAIN_APPLICATION_NAME, "Request", "rqst",
                "com.jalvinex.sf.server.fields.sfmain.RequestFields");
    }

    /**
     * @return the type of requests
     */
    public static RequestType getType() {
        return smType;
    }
}
