package com.jalvinex.sf.common.filestorage;

import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Gives client code (actions, REST controllers) the raw file storage of the file storage service.
 */
public class ClientSideFileStorageFactory {

    private ClientSideFileStorageFactory() {
    }

    /**
     * @param sessionKey the caller's session
     * @return the raw file storage at the configured storage location
     */
    public static RawFileStorage getFileStorage(UserSessionKey sessionKey) {
        return ServiceUtil.getFileStorageService().getRawFileStorage(sessionKey);
    }
}
