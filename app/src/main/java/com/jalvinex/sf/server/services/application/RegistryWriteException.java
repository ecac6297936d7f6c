package com.jalvinex.sf.server.services.application;

import com.galroto.ctf.base.SfSystemException;

/**
 * Thrown when a value cannot be written to the registry. The message names the registry path,
 * and for a value the value name after "@" (e.g. "&lt;path&gt;@description").
 */
public class RegistryWriteException extends SfSystemException {

    private static final long serialVersionUID = -2053320484955389053L;

    /**
     * @param registryPath the registry path (and value name) concerned
     */
    public RegistryWriteException(String registryPath) {
        super(registryPath);
    }

    /**
     * @param registryPath the registry path (and value name) concerned
     * @param cause the exception that caused this one
     */
    public RegistryWriteException(String registryPath, Throwable cause) {
        super(registryPath, cause);
    }
}
