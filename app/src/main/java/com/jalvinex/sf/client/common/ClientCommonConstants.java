package com.jalvinex.sf.client.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Constants shared by the browser UI, the JSON commands and the REST controllers.
 */
public final class ClientCommonConstants {

    /**
     * The MIME types of the images that may be uploaded and shown inline (profile pictures,
     * project logos, application icons, image attachments), each mapped to TRUE so that pages can
     * look a type up directly. The key must equal the type exactly, e.g. "image/png".
     */
    public static final Map<String, Boolean> SUPPORTED_IMAGE_MIME_TYPE_MAP;

    static {
        Map<String, Boolean> types = new LinkedHashMap<String, Boolean>();
        types.put("image/gif", Boolean.TRUE);
        types.put("image/jpeg", Boolean.TRUE);
        types.put("image/jpg", Boolean.TRUE);
        types.put("image/pjpeg", Boolean.TRUE);
        types.put("image/png", Boolean.TRUE);
        types.put("image/x-png", Boolean.TRUE);
        types.put("image/bmp", Boolean.TRUE);
        SUPPORTED_IMAGE_MIME_TYPE_MAP = Collections.unmodifiableMap(types);
    }

    private ClientCommonConstants() {
    }
}
