package com.jalvinex.sf.common.discussion.permission;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * The effective posting and monitoring settings of forums. Each setting is a number: the higher,
 * the more people it lets in. The site configuration caps the setting of each project (kept as
 * the preferences "emailPosting", "emailMonitoring" and "webPosting" of the project's discussion
 * application folder, 1 when not set), and the project's setting caps that of each forum: the
 * most restrictive, that is the lowest, value applies.
 */
public final class ForumPermissionSettingUtil {

    private static final Logger smLogger = Logger.getLogger(ForumPermissionSettingUtil.class);

    private static final String EMAIL_POSTING = "emailPosting";
    private static final String EMAIL_MONITORING = "emailMonitoring";
    private static final String WEB_POSTING = "webPosting";

    /** The project setting used when the project has none. */
    private static final int DEFAULT_PROJECT_SETTING = 1;

    private ForumPermissionSettingUtil() {
    }

    /**
     * @return the email posting setting of the project, capped by the site's
     */
    public static int getMostRestrictiveProjectEmailPosting(ProjectPath projectPath) {
        return Math.min(getConfiguration().getDiscussionEmailPosting(), getProjectSetting(projectPath, EMAIL_POSTING));
    }

    /**
     * @return the email monitoring setting of the project, capped by the site's
     */
    public static int getMostRestrictiveProjectEmailMonitoring(ProjectPath projectPath) {
        return Math.min(getConfiguration().getDiscussionEmailMonitoring(),
                getProjectSetting(projectPath, EMAIL_MONITORING));
    }

    /**
     * @return the web posting setting of the project, capped by the site's
     */
    public static int getMostRestrictiveProjectWebPosting(ProjectPath projectPath) {
        return Math.min(getConfiguration().getDiscussionWebPosting(), getProjectSetting(projectPath, WEB_POSTING));
    }

    /**
     * @param forumSetting the forum's own email posting setting, may be null
     * @return the forum's setting capped by the project's
     */
    public static Integer getMostRestrictiveForumEmailPosting(ProjectPath projectPath, Integer forumSetting) {
        return capped(forumSetting, getMostRestrictiveProjectEmailPosting(projectPath));
    }

    /**
     * @param forumSetting the forum's own email monitoring setting, may be null
     * @return the forum's setting capped by the project's
     */
    public static Integer getMostRestrictiveForumEmailMonitoring(ProjectPath projectPath, Integer forumSetting) {
        return capped(forumSetting, getMostRestrictiveProjectEmailMonitoring(projectPath));
    }

    /**
     * @param forumSetting the forum's own web posting setting, may be null
     * @return the forum's setting capped by the project's
     */
    public static Integer getMostRestrictiveForumWebPosting(ProjectPath projectPath, Integer forumSetting) {
        return capped(forumSetting, getMostRestrictiveProjectWebPosting(projectPath));
    }

    private static Integer capped(Integer forumSetting, int projectSetting) {
        if (forumSetting == null) {
            return Integer.valueOf(projectSetting);
        }
        return Integer.valueOf(Math.min(forumSetting.intValue(), projectSetting));
    }

    private static int getProjectSetting(ProjectPath projectPath, String preferenceName) {
        CoreService coreService = ServiceUtil.getCoreService();
        FolderKey folderKey = coreService.getFolderKey(DiscussionApplication.getApplicationFolder(projectPath),
                new UserSessionKey[0]);
        Object value;
        try {
            value = coreService.getPreferenceValue(DiscussionAppFolderType.getType(), null, folderKey, preferenceName,
                    true, new UserSessionKey[0]);
        } catch (InvalidUsernameException e) {
            smLogger.warn("Unable to read the discussion setting " + preferenceName + " of " + projectPath, e);
            return DEFAULT_PROJECT_SETTING;
        }
        if (value == null || StringUtil.isEmpty(value.toString())) {
            return DEFAULT_PROJECT_SETTING;
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            smLogger.warn("Invalid discussion setting " + preferenceName + " of " + projectPath + ": " + value);
            return DEFAULT_PROJECT_SETTING;
        }
    }

    private static ConfigurationDO getConfiguration() {
        return SfConfiguration.getConfiguration();
    }
}
