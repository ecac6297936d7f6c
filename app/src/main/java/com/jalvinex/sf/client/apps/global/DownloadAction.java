/*
 * Sends a previously prepared export to the browser as a file. The URL supplies a cache key, an
 * optional encoding and a filename. The cached data is taken out of the download cache, written to
 * file storage (text in the chosen encoding, or an Excel workbook) and sent by SfResponseUtil. The
 * stored copy is then deleted, and null is returned because the response has already been written.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.client.util.SfResponseUtil;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DownloadAction extends AbstractAction {

    /** @see AbstractAction#protectedExecute(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse)*/
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) {
        String[] urlComponents = (String[]) request.getAttribute("urlComponents");
        RawFileStorage store = ClientSideFileStorageFactory.getFileStorage(getSessionKey());
        // Example: ["k1","report.csv"] has no encoding, and ["k1","UTF-8","report.csv"] gives one.
        // Any other length is an invalid URL.
        if (urlComponents.length != 2 && urlComponents.length != 3) {
            throw new InvalidUrlException(RequestUtil.getRequestUrl(request));
        }

        String dataKey = urlComponents[0];
        String filename;
        String encoding = null;
        if (urlComponents.length == 2) {
            filename = urlComponents[1];
        } else {
            encoding = urlComponents[1];
            filename = urlComponents[2];
        }
        // remove takes the entry out, so a key serves one download; a second request for the same
        // key finds nothing and fails here.
        Optional<Object> download = CacheManager.remove(CacheGroup.DOWNLOAD, request, dataKey);
        if (!download.isPresent()) {
            throw new SfSystemException(
                    "Exporting data encountered an unexpected error. Please contact System Administrator.");
        }

        Object data = download.get();
        String dataString = null;
        boolean isDataString = false;
        // Any non-String value is later cast to Workbook; another type would fail that cast.
        if (data instanceof String) {
            dataString = (String) data;
            isDataString = true;
        }

        // Encoding order: the URL value, then the user's "EncodingInExport" preference, then the
        // system default export encoding.
        if (StringUtil.isEmpty(encoding)) {
            try {
                encoding = (String) getCoreService().getPreferenceValue(UserType.getType(), getUserName(), null,
                        "EncodingInExport", true, new UserSessionKey[] { getSessionKey() });
            } catch (InvalidUsernameException e) {
                throw new SfSystemException(e);
            }
            if (StringUtil.isEmpty(encoding)) {
                encoding = SfConfiguration.getConfiguration().getSystemDefaultExportEncoding();
            }
        }

        GuidKey key = null;
        try {
            if (isDataString) {
                // Only text with multibyte characters is passed through StringUtil.changeUnicode
                // before it is stored.
                if (StringUtil.hasMultibyteCharacter(dataString)) {
                    dataString = StringUtil.changeUnicode(dataString);
                }
                key = store.storeTextFile(dataString, encoding);
            } else {
                key = storeExcelFile(store, (Workbook) data);
            }
            SfResponseUtil.doFileDownload(request, response, null, filename, key, true);
        } catch (IOException e) {
            throw new SfSystemException(e);
        } finally {
            // Runs whether the download succeeded or failed. A null key means nothing was stored,
            // and an already-missing file is ignored.
            try {
                if (key != null)
                    store.deleteStoredFile(key);
            } catch (FileNotFoundException e) {
                // Do nothing
            }
        }
        // Null tells Struts not to forward, since doFileDownload has written the response.
        return null;
    }

    /**
     * Reserves a key in file storage, resolves its file and writes the workbook there. Any write
     * failure is rethrown as IOException so the caller's single catch covers it, and the stream is
     * closed in finally. The key is returned for the download and later deletion.
     */
    private GuidKey storeExcelFile(RawFileStorage fileStorage, Workbook workbook) throws IOException {
        char[] prefix = fileStorage.generatePrefix();
        GuidKey storageKey = fileStorage.generateKey(prefix);
        File file = fileStorage.getFile(storageKey, prefix);
        FileOutputStream fos = new FileOutputStream(file);
        try {
            workbook.write(fos);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            fos.close();
        }
        return storageKey;
    }
}
