package com.jalvinex.sf.common.util;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.common.InvalidFileUploadException;
import com.jalvinex.sf.common.configuration.AppConfiguration;

import java.util.Locale;

/**
 * Checks of the names of uploaded files.
 */
public final class FilenameUtil {

    private FilenameUtil() {
    }

    /**
     * Refuses a file whose extension is one of the prohibited file types of the site
     * ({@link AppConfiguration#PROHIBITED_FILE_TYPES}, comma separated, case ignored).
     *
     * @param fileName the name of the uploaded file
     * @throws InvalidFileUploadException if its type is prohibited
     */
    public static void checkValidFiletoUpload(String fileName) throws InvalidFileUploadException {
        String prohibited = (String) AppConfiguration.PROHIBITED_FILE_TYPES.getValue();
        if (fileName == null || StringUtil.isEmpty(prohibited)) {
            return;
        }
        int dot = fileName.lastIndexOf('.');
        String extension = (dot < 0) ? "" : fileName.substring(dot + 1).trim().toLowerCase(Locale.ENGLISH);
        for (String type : prohibited.toLowerCase(Locale.ENGLISH).split(",")) {
            String prohibitedType = type.trim();
            if (prohibitedType.startsWith(".")) {
                prohibitedType = prohibitedType.substring(1);
            }
            if (prohibitedType.length() > 0 && prohibitedType.equals(extension)) {
                throw new InvalidFileUploadException(fileName);
            }
        }
    }
}
