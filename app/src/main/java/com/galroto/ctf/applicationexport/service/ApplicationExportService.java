/*
 * Lists export handle names for an application and fetches one handle by application and handle
 * name; unlike the import service, neither call takes a session key.
 */
package com.galroto.ctf.applicationexport.service;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.services.applicationexport.ApplicationExportHandle;
import com.jalvinex.sf.server.services.applicationexport.NoSuchExportHandleException;

/**
 * Local business interface of the ApplicationExportServiceImpl session bean.
 */
public interface ApplicationExportService {

    String[] getHandleNamesByApplication(String applicationname) throws SfApplicationException;

    ApplicationExportHandle getHandle(String appname, String handlename) throws NoSuchExportHandleException;
}
