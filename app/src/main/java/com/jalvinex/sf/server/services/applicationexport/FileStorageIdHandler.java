package com.jalvinex.sf.server.services.applicationexport;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Exports the id of a stored file as the path of its raw file, with the value type "file", so that
 * the content of the file is indexed. A file missing from the store is left out.
 */
public class FileStorageIdHandler implements DataListExportOptions.ColumnHandler {

    private static final Logger smLogger = Logger.getLogger(FileStorageIdHandler.class);

    public String getValueType() {
        return "file";
    }

    public String getExportValue(Object value) {
        String guid = value instanceof SfKey ? ((SfKey) value).getGuid() : value.toString();
        FileStorageService fileStorageService = ServiceUtil.getFileStorageService();
        RawFileStorage fileStorage = fileStorageService.getRawFileStorage(new UserSessionKey[0]);
        try {
            GuidKey rawFileId = fileStorageService.getStoredFileData(new StoredFileKey(guid), new UserSessionKey[0])
                .getRawFileId();
            File file = fileStorage.fetchStoredFile(rawFileId);
            return file.getAbsolutePath();
        } catch (FileNotFoundException | NoSuchObjectException e) {
            smLogger.warn("Stored file not found for export: " + guid);
            return null;
        }
    }
}
