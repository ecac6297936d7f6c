package com.jalvinex.sf.server.types;

/**
 * Key of a page component setting.
 */
public class PageComponentSettingKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public PageComponentSettingKey(String guid) {
        super(guid);
    }
}
