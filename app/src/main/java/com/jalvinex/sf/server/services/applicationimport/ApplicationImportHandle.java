package com.jalvinex.sf.server.services.applicationimport;

/**
 * Imports data into an application. Handles are declared in the application descriptors and made
 * by the import service from their class name.
 */
public interface ApplicationImportHandle {
}
