package com.jalvinex.sf.server.types;

/**
 * Key of an object held by an integrated application. Its guid is the global plug component
 * prefix, the integrated application (link) id, the application's project prefix and the object's
 * own id, joined by "_": for example P_LINKID_ABC_42. The object id may itself contain "_".
 */
public class IntegratedAppObjectKey extends GlobalPlugComponentKey {

    private static final long serialVersionUID = 1L;

    private static final String DELIMITER = "_";

    private static final int PART_COUNT = 4;

    private static final int INTEGRATED_APP_ID_PART = 1;

    private static final int PROJECT_PREFIX_PART = 2;

    public IntegratedAppObjectKey(String guid) {
        super(guid);
    }

    /**
     * @return the integrated application (link) id, or null if the guid has no such part
     */
    public String getIntegratedAppId() {
        return getPart(INTEGRATED_APP_ID_PART);
    }

    /**
     * @return the project prefix of the integrated application, or null if the guid has no such
     *         part
     */
    public String getProjectPrefix() {
        return getPart(PROJECT_PREFIX_PART);
    }

    /**
     * @return the id of the object under the global plug component type, which is this key's guid
     */
    public String getGlplId() {
        return getGuid();
    }

    private String getPart(int index) {
        String[] parts = getGuid().split(DELIMITER, PART_COUNT);
        return parts.length > index ? parts[index] : null;
    }
}
