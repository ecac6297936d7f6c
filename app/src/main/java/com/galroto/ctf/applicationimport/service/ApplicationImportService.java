/*
 * Lists import handle names for an application and fetches one handle by application and handle
 * name; both calls end in optional session keys and each declares its own checked exception.
 */
package com.galroto.ctf.applicationimport.service;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.services.applicationimport.ApplicationImportHandle;
import com.jalvinex.sf.server.services.applicationimport.NoSuchImportHandleException;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Local business interface of the ApplicationImportServiceImpl session bean.
 */
public interface ApplicationImportService {

    String[] getHandleNamesByApplication(String applicationname, UserSessionKey... sessionKey)
            throws SfApplicationException;

    ApplicationImportHandle getHandle(String appname, String handlename, UserSessionKey... sessionKey)
            throws NoSuchImportHandleException;
}
