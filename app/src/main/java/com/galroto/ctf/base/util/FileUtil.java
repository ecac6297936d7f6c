package com.galroto.ctf.base.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Static helpers for files.
 */
public final class FileUtil {

    /** Units of {@link #formatFileSize(long, Locale)}, each 1024 times the one before. */
    private static final String[] SIZE_UNITS = {"bytes", "KB", "MB", "GB", "TB"};

    private static final long KILOBYTE = 1024;

    private FileUtil() {
    }

    /**
     * Reads a whole text file in UTF-8.
     *
     * @throws IOException if the file cannot be read (FileNotFoundException if it is missing)
     */
    public static String readTextFileAsString(File file) throws IOException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Closes a stream, reader or writer, ignoring <code>null</code> and any error on closing.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more can be done with a stream that fails to close
            }
        }
    }

    /**
     * Replaces the characters that are not allowed in file names on common file systems
     * (<code>\ / : * ? " &lt; &gt; |</code> and control characters) with "_".
     *
     * @return the file name; <code>null</code> for <code>null</code>
     */
    public static String replaceInvalidChars(String fileName) {
        if (fileName == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(fileName.length());
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            result.append(c < ' ' || c == '\u007f' || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        return result.toString();
    }

    /**
     * Formats a file size for display, e.g. "512 bytes", "1.5 KB" or "2.25 MB", with the number
     * formatted for the locale (at most two fraction digits).
     */
    public static String formatFileSize(long size, Locale locale) {
        NumberFormat format = NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale);
        format.setMaximumFractionDigits(2);
        double value = size;
        int unit = 0;
        while (Math.abs(value) >= KILOBYTE && unit < SIZE_UNITS.length - 1) {
            value = value / KILOBYTE;
            unit++;
        }
        if (unit == 0) {
            format.setMaximumFractionDigits(0);
        }
        return format.format(value) + " " + SIZE_UNITS[unit];
    }
}
