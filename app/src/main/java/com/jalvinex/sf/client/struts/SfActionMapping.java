/*
 * Extends the Struts action mapping with properties read from configuration: login requirement,
 * input-through-action, permission names and object type, object type, default folder and help
 * topic. A static map from object type to default mapping is seeded with project and page entries.
 * A mapping enters the map once both its object type and its default-action flag are set, in
 * either order of the setters. getGoUrl turns a mapping into the URL that shows objects of its
 * type.
 */
package com.jalvinex.sf.client.struts;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.ProjectType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.struts.action.ActionMapping;

public class SfActionMapping extends ActionMapping {

    /**
     * Serial version ID.
     */
    private static final long serialVersionUID = -2665063353531592789L;

    private static final Logger smLogger = Logger.getLogger(SfActionMapping.class);

    /**
     * Filled by setPermissions, which appends, so repeated calls accumulate names.
     */
    private List mPermissionNames = new ArrayList();
    private String mPermissionTypeName = null;
    private String mTypeName = null;
    private ObjectType mObjectType = null;
    private boolean mDefaultAction = false;
    private String mDefaultFolder = null;
    private String mHelpTopicId = null;

    /**
     * Shared by all mappings; mapDefaultAction writes to it under its own lock, while
     * getDefaultActionMapping reads without one.
     */
    private static Map smDefaultActionMap = new HashMap();

    // create a default action for the top level
    static {
        // Seeds project and page entries that hold only an object type, so a lookup for those
        // types finds a mapping even when no configured one is marked default; a configured
        // default of the same type replaces the seed.
        SfActionMapping goProject = new SfActionMapping();
        ObjectType projectType = ProjectType.getType();
        goProject.setObjectType(projectType.getObjectTypeName());
        smDefaultActionMap.put(projectType, goProject);

        SfActionMapping goPage = new SfActionMapping();
        ObjectType pageType = PageType.getType();
        goPage.setObjectType(pageType.getObjectTypeName());
        smDefaultActionMap.put(PageType.getType(), goPage);
    }

    /**
     * Does the action require a login?
     */
    private boolean mRequiresLogin;

    public boolean isRequiresLogin() {
        return mRequiresLogin;
    }

    public void setRequiresLogin(boolean requiresLogin) {
        mRequiresLogin = requiresLogin;
    }

    /**
     * Does a failed validation show the input page through the action, whose input path loads the
     * page's lists (RequestProcessor.processValidate)?
     */
    private boolean mInputThroughAction;

    public boolean isInputThroughAction() {
        return mInputThroughAction;
    }

    public void setInputThroughAction(boolean inputThroughAction) {
        mInputThroughAction = inputThroughAction;
    }

    public void setPermissions(String permissions) {
        // Splits on whitespace: "read  write" adds read and write.
        StringTokenizer permissionTokens = new StringTokenizer(permissions);

        while (permissionTokens.hasMoreTokens()) {
            String permissionName = permissionTokens.nextToken();

            mPermissionNames.add(permissionName);
        }
    }

    public String getPermissions() {
        // An empty list gives null rather than an empty string; otherwise the names are joined
        // with single spaces.
        if (mPermissionNames.size() == 0) {
            return null;
        }

        StringBuffer bf = new StringBuffer();
        Iterator iterator = mPermissionNames.iterator();

        while (iterator.hasNext()) {
            String permissionName = (String) iterator.next();
            bf.append(permissionName);
            if (iterator.hasNext()) {
                bf.append(" ");
            }
        }

        return bf.toString();
    }

    public String getPermissionObjectType() {
        return (mPermissionTypeName);
    }

    public void setPermissionObjectType(String permissionObjectType) {
        mPermissionTypeName = permissionObjectType;
    }

    public String getObjectType() {
        return (mTypeName);
    }

    public void setObjectType(String typeName) {
        mObjectType = ObjectType.findObjectType(typeName);
        mTypeName = typeName;
        // This setter and setDefaultAction both try to register, so the result is the same
        // whichever is called last.
        mapDefaultAction();
    }

    public Iterator getPermissionNames() {
        return mPermissionNames.iterator();
    }

    public boolean isDefaultAction() {
        return mDefaultAction;
    }

    public void setDefaultAction(boolean defaultAction) {
        mDefaultAction = defaultAction;
        mapDefaultAction();
    }

    private void mapDefaultAction() {
        // When several mappings are default for one type, the one registered last replaces the
        // others.
        if (mDefaultAction && (mObjectType != null)) {
            synchronized (smDefaultActionMap) {
                smDefaultActionMap.put(mObjectType, this);
            }
        }
    }

    public static SfActionMapping getDefaultActionMapping(ObjectType objectType) {
        return (SfActionMapping) smDefaultActionMap.get(objectType);
    }

    public String getGoUrl() {
        String actionPath;
        String modulePrefix;

        // Project and page types always go to /sfmain/do/viewProject. Any other type uses this
        // mapping's module prefix and path, e.g. prefix /admin and path /editUser give
        // /admin/do/editUser. The seeded entries take the first branch, so they never need a
        // module config.
        if (ProjectType.getType().getObjectTypeName().equals(getObjectType())
                || PageType.getType().getObjectTypeName().equals(getObjectType())) {

            actionPath = "/viewProject";
            modulePrefix = "/sfmain";
        } else {
            actionPath = this.path;
            modulePrefix = moduleConfig.getPrefix();
        }

        return modulePrefix + "/do" + actionPath;
    }

    public String getDefaultFolder() {
        return mDefaultFolder;
    }

    public void setDefaultFolder(String defaultFolder) {
        // Null or empty leaves the earlier value; a name with a dot, such as docs.sub, is logged
        // and rejected, while docs is kept.
        if (!StringUtil.isEmpty(defaultFolder)) {
            if (defaultFolder.indexOf('.') >= 0) {
                String msg = "Default folder path must be an application root folder";
                smLogger.error(msg);
                throw new IllegalArgumentException(msg);
            }

            mDefaultFolder = defaultFolder;
        }
    }

    public String getHelpTopicId() {
        return mHelpTopicId;
    }

    public void setHelpTopicId(String helpTopicId) {
        mHelpTopicId = helpTopicId;
    }
}
