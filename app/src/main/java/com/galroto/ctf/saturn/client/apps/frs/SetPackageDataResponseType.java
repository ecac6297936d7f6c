package com.galroto.ctf.saturn.client.apps.frs;

/**
 * Outcome types of the SetPackageData command.
 * 
 */
public enum SetPackageDataResponseType {

    /**
     * A missing package is reported as Error, since there is no separate value for it.
     */
    EditPackageOk, VersionMismatch, PermissionDenied, Error;
}
