package com.jalvinex.sf.server.services.applicationexport;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Exports the id of a stored file as the path of the file, with the value type "file", so that
 * the content of the file is indexed. A file missing from the store is left out.
 */
public class FileStorageIdHandler implements DataListExportOptions.ColumnHandler {

    private static final Logger smLogger = Logger.getLogger(FileStorageIdHandler.class);

    public String getValueType() {
        return "file";
    }

    public String getExportValue(Object value) {
        String guid = value instanceof SfKey ? ((SfKey) value).getGuid() : value.toString();
        RawFileStorage fileStorage = ServiceUtil.getFileStorageService().getRawFileStorage(new UserSessionKey[0]);
        try {
            File file = fileStorage.fetchStoredFile(new GuidKey(guid));
            return file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            smLogger.warn("Stored file not found for export: " + guid);
            return null;
        }
    }
}
