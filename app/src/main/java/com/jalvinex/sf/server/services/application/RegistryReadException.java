package com.jalvinex.sf.server.services.application;

import com.galroto.ctf.base.SfSystemException;

/**
 * Thrown when a value cannot be read from the registry. The message names the registry path,
 * and for a value the value name after "@" (e.g. "&lt;path&gt;@description").
 */
public class RegistryReadException extends SfSystemException {

    private static final long serialVersionUID = 3143254996677037084L;

    /**
     * @param registryPath the registry path (and value name) concerned
     */
    public RegistryReadException(String registryPath) {
        super(registryPath);
    }

    /**
     * @param registryPath the registry path (and value name) concerned
     * @param cause the exception that caused this one
     */
    public RegistryReadException(String registryPath, Throwable cause) {
        super(registryPath, cause);
    }
}
