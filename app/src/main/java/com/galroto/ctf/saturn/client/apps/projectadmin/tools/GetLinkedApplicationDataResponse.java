/*
 * Output of GetLinkedApplicationData. The linked application data is set only for Success and
 * stays null for PermissionDenied or NoSuchObject.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

public class GetLinkedApplicationDataResponse {

    private LinkedApplicationResponseType responseType;

    private LinkedApplicationParameters linkedApplicationParameters;

    public LinkedApplicationResponseType getResponseType() {
        return responseType;
    }

    public void setResponseType(LinkedApplicationResponseType responseType) {
        this.responseType = responseType;
    }

    public LinkedApplicationParameters getLinkedAppData() {
        return linkedApplicationParameters;
    }

    public void setLinkedAppData(LinkedApplicationParameters linkedApplicationParameters) {
        this.linkedApplicationParameters = linkedApplicationParameters;
    }

}
