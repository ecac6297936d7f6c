/*
 * Decides whether the Build and Test menu entry is shown for a project. The inherited generic
 * project menu check must pass first; then the project root folder's preferences are read for the
 * toolbar settings and a Build and Test URL override, with a localized default URL used when the
 * override is empty. The entry shows only when the toolbar enables build and test and a URL is
 * available.
 */
package com.galroto.ctf.saturn.client.apps.permission.project;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.permission.GenericProjectMenuPermissionDisplayComponent;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.ProjectToolbarPreference;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Locale;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class BuildTestMidMenu extends GenericProjectMenuPermissionDisplayComponent {
    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @Inject
    CoreService coreService;

    public BuildTestMidMenu() {
        super("buildAndTest");
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, String projectPathStr) {
        ProjectPath projectPath = ProjectPath.fromMercury(projectPathStr);

        if (!canViewMenuOption(currentUser, projectPath, sessionKey)) {
            return false;
        }

        // The root folder key is looked up outside the try block, so a failure here is not caught
        // below.
        FolderKey projectRootFolderKey =
                coreService.getFolderKey(projectPath.getRootFolderPath(), new UserSessionKey[] { sessionKey });
        ProjectToolbarPreference toolPref = null;
        String targetUrl = "";
        try {
            toolPref =
                    (ProjectToolbarPreference) coreService.getPreferenceValue(ProjectType.getType(), null,
                            projectRootFolderKey, "ProjectToolbar", new UserSessionKey[] { sessionKey });
            targetUrl =
                    (String) coreService.getPreferenceValue(ProjectType.getType(), null, projectRootFolderKey,
                            "BuildAndTestOverride", new UserSessionKey[] { sessionKey });

            ConfigurationDO configDO = configurationHelperBean.getConfiguration();
            Locale locale = configDO.getSystemDefaultLocale();
            // A configuration without a system default locale falls back to the JVM default
            // locale.
            if (locale == null) {
                locale = Locale.getDefault();
            }
            if (StringUtil.isEmpty(targetUrl)) {
                targetUrl = MessageUtil.renderStringIfExists(locale, "sfmain", "configure_build_and_test.systemUrl.default");
            }
        } catch (Exception e) {
            // Any failure while reading preferences or configuration drops the toolbar preference;
            // targetUrl keeps whatever was set before the failure, possibly still the empty
            // string.
            toolPref = null;
        }

        if (toolPref == null) {
            // A missing preference is replaced by a freshly built one, so the toolbar flag then
            // comes from its defaults.
            toolPref = new ProjectToolbarPreference();
        }
        // Both conditions must hold: an empty override whose default also renders empty hides the
        // entry even when the toolbar enables it.
        return toolPref.get("buildAndTest") && !StringUtil.isEmpty(targetUrl);
    }

}
