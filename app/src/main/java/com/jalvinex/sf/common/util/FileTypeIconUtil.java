package com.jalvinex.sf.common.util;

import com.galroto.ctf.base.text.StringUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Looks up icon paths for mime types and localized titles for icons.
 */
public class FileTypeIconUtil {
    /**
     * Icon file base name (without ".gif") mapped to the message key of its title.
     */
    private static Map<String, String> mImageTitleKeys = new HashMap<String, String>();

    static {
        mImageTitleKeys.put("msdocx", "word");
        mImageTitleKeys.put("msdotx", "word");
        mImageTitleKeys.put("msdocm", "word");
        mImageTitleKeys.put("msdotm", "word");
        mImageTitleKeys.put("msxlsx", "excel");
        mImageTitleKeys.put("msxltx", "excel");
        mImageTitleKeys.put("msxlsm", "excel");
        mImageTitleKeys.put("msxltm", "excel");
        mImageTitleKeys.put("msxlam", "excel");
        mImageTitleKeys.put("msxlsb", "excel");
        mImageTitleKeys.put("mspptx", "powerpoint");
        mImageTitleKeys.put("mspotx", "powerpoint");
        mImageTitleKeys.put("msppsx", "powerpoint");
        mImageTitleKeys.put("msppam", "powerpoint");
        mImageTitleKeys.put("mspptm", "powerpoint");
        mImageTitleKeys.put("mspotm", "powerpoint");
        mImageTitleKeys.put("msppsm", "powerpoint");
        mImageTitleKeys.put("msword", "word");
        mImageTitleKeys.put("mspowerpoint", "powerpoint");
        mImageTitleKeys.put("msvisio", "visio");
        mImageTitleKeys.put("msexcel", "excel");
        mImageTitleKeys.put("msproject", "msproject");
        mImageTitleKeys.put("adobeacrobat", "adobeacrobat");
        mImageTitleKeys.put("msexe", "msexe");
        mImageTitleKeys.put("mscompressedfile", "mscompressedfile");
        mImageTitleKeys.put("mmflash", "flash");
        mImageTitleKeys.put("document", "document");
        mImageTitleKeys.put("mshtml", "html");
        mImageTitleKeys.put("msbmp", "bmp");
        mImageTitleKeys.put("mspicture", "image");
        mImageTitleKeys.put("applequicktime", "video");
        mImageTitleKeys.put("adobepsd", "image");
        mImageTitleKeys.put("mspicture", "image");
        mImageTitleKeys.put("msmedia", "video");
        mImageTitleKeys.put("external_url", "external_url");
    }

    /**
     * Returns the localized title for the specified icon url, or the generic
     * document title if none is found.
     *
     * @param request current http servlet request
     * @param iconUrl URL of the icon
     * @return localized title of icon
     */
    public static String getTitle(HttpServletRequest request, String iconUrl) {
        // Only the last path segment is used, e.g. "images/mime/msword.gif" gives "msword.gif".
        String[] path = iconUrl.split("/");
        String file = path[path.length - 1];
        // The file name must contain ".gif". Otherwise indexOf returns -1 and substring throws.
        // "msword.gif" gives "msword", which maps to the key "word".
        String fname = file.substring(0, file.indexOf(".gif"));
        String key = mImageTitleKeys.get(fname);
        String title = MessageUtil.renderCommonString(request, key, null);

        // If icon title is not found in all known formats, replace with generic document title.
        if (StringUtil.isEmpty(title) || title.startsWith("???")) {
            title = MessageUtil.renderCommonString(request, "document", null);
        }
        return title;
    }

    /**
     * Return the path of the Icon which should be shown for a particular mime type
     *
     * @param request  The servlet request
     * @param mimeType The mime type for the icon
     * @return The path of the icon
     */
    public static String getPath(HttpServletRequest request, String mimeType) {
        // For example, "application/pdf" gives the key "mime-type.application/pdf.icon".
        String iconNameKey = "mime-type." + mimeType + ".icon";
        String iconUrl = MessageUtil.renderCommonString(request, iconNameKey, null);

        // If icon name is not found in all known formats, replace with generic document icon.
        if (StringUtil.isEmpty(iconUrl) || iconUrl.startsWith("???")) {
            // Any mime type without its own icon entry falls back to the generic unknown-type
            // icon.
            iconUrl = MessageUtil.renderCommonString(request, "mime-type.unknown.icon", null);
        }

        return iconUrl;
    }
}
