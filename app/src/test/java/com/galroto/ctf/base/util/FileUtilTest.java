/*
 * Checks file-size formatting with binary units and the locale's decimal mark, and replacing
 * characters not allowed in file names.
 */
package com.galroto.ctf.base.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class FileUtilTest {

    @Test
    public void formatFileSizeUsesBinaryUnitsAndLocale() {
        assertEquals("512 bytes", FileUtil.formatFileSize(512, Locale.US));
        // 1536 / 1024 = 1.5 KB; 512 is under 1024 and stays in bytes.
        assertEquals("1.5 KB", FileUtil.formatFileSize(1536, Locale.US));
        // 2359296 / 1048576 = 2.25 MB, written with the German decimal comma.
        assertEquals("2,25 MB", FileUtil.formatFileSize(2359296, Locale.GERMANY));
    }

    @Test
    public void replaceInvalidCharsReplacesFileSystemCharacters() {
        // Slash, colon and question mark each become an underscore; the extension's dot is kept.
        assertEquals("a_b_c_d.txt", FileUtil.replaceInvalidChars("a/b:c?d.txt"));
    }
}
