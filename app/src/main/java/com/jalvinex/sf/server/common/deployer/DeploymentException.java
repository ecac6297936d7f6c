package com.jalvinex.sf.server.common.deployer;

import com.galroto.ctf.base.SfSystemException;

import java.net.URL;

/**
 * Thrown when a component cannot be read or deployed. The message names the kind of deployment
 * and the descriptor that failed.
 */
public class DeploymentException extends SfSystemException {

    private static final long serialVersionUID = 1L;

    /**
     * @param type the kind of deployment that failed
     * @param xmlUrl the descriptor that failed
     * @param cause the failure
     */
    public DeploymentException(DeploymentType type, URL xmlUrl, Throwable cause) {
        super(describe("Deployment failed: ", type, String.valueOf(xmlUrl)), cause);
    }

    /**
     * @param type the kind of deployment that failed
     * @param xmlUrl the descriptor that failed
     */
    public DeploymentException(DeploymentType type, URL xmlUrl) {
        super(describe("Deployment failed: ", type, String.valueOf(xmlUrl)));
    }

    /**
     * @param type the kind of deployment that failed
     * @param descriptor the name of the descriptor that failed
     */
    public DeploymentException(DeploymentType type, String descriptor) {
        super(describe("Deployment failed: ", type, descriptor));
    }

    /**
     * @param message what went wrong
     * @param type the kind of deployment that failed
     * @param xmlUrl the descriptor that failed
     */
    public DeploymentException(String message, DeploymentType type, URL xmlUrl) {
        super(describe(message, type, String.valueOf(xmlUrl)));
    }

    /**
     * @param message what went wrong
     */
    public DeploymentException(String message) {
        super(message);
    }

    private static String describe(String message, DeploymentType type, String descriptor) {
        return message + type + " " + descriptor;
    }
}
