package com.jalvinex.sf.server.services.pluggable;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.PluggablePermissionKey;

/**
 * Data object of a permission of an integrated application.
 */
public class PluggablePermissionDO extends ObjectDO {

    private static final long serialVersionUID = -104975438606725957L;

    private String mPlug_id;

    private String mPermission;

    private String mDapMappedTo;

    private String mIsAdminTool;

    /**
     * @return the key of the permission
     */
    @Override
    public PluggablePermissionKey key() {
        return (PluggablePermissionKey) getId();
    }

    /**
     * @return the id of the integrated application
     */
    public String getPlug_id() {
        return mPlug_id;
    }

    /**
     * @param plug_id the id of the integrated application
     */
    public void setPlug_id(String plug_id) {
        mPlug_id = plug_id;
    }

    /**
     * @return the name of the permission
     */
    public String getPermission() {
        return mPermission;
    }

    /**
     * @param permission the name of the permission
     */
    public void setPermission(String permission) {
        mPermission = permission;
    }

    /**
     * @return the default access permission the permission is mapped to
     */
    public String getDapMappedTo() {
        return mDapMappedTo;
    }

    /**
     * @param dapMappedTo the default access permission the permission is mapped to
     */
    public void setDapMappedTo(String dapMappedTo) {
        mDapMappedTo = dapMappedTo;
    }

    /**
     * @return whether the permission makes the user an administrator of the tool ("true" or "false")
     */
    public String getIsAdminTool() {
        return mIsAdminTool;
    }

    /**
     * @param isAdminTool whether the permission makes the user an administrator of the tool ("true" or "false")
     */
    public void setIsAdminTool(String isAdminTool) {
        mIsAdminTool = isAdminTool;
    }
}
