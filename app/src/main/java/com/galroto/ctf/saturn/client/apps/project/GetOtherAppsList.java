package com.galroto.ctf.saturn.client.apps.project;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationList;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Get the list of the Other Apps.
 * 
 */
@Dependent
public class GetOtherAppsList implements
        Command<String, GetOtherAppsListResponse> {

    /**
     * Type given to the Operation Center entry. Linked applications carry their own application
     * type instead.
     */
    private static final String TYPE_SAME = "same";

    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    @Inject
    AccessControlService accessControlService;

    /**
     * Input class expected for this command
     */
    @Override
    public Class<String> getInputClass() {
        return String.class;
    }

    /**
     * This method returns a list of Other Apps. For an anonymous user the list
     * holds only the Operation Center entry.
     * 
     * @param sessionKey
     * @param currentUserData
     * @param projectPath
     * @param session
     * @return list of Other Apps.
     */
    @Override
    public GetOtherAppsListResponse execute(UserSessionKey sessionKey,
            UserDO currentUserData, String projectPath, Session session) {
        configurationHelperBean.getConfiguration();

        List<OtherApplicationInfo> partialResult = new ArrayList<OtherApplicationInfo>();
        GetOtherAppsListResponse result = new GetOtherAppsListResponse();

        // Linked applications are listed only for logged-in users. Anonymous users get just the
        // Operation Center entry.
        if (currentUserData != null) {
            partialResult.addAll(getSiteLinkedApplications(sessionKey, projectPath));
        }
        // The Operation Center entry is always present and always last, after any linked
        // applications.
        partialResult.add(getOcn());
        result.setOtherApplicationList(partialResult);
        return result;
    }

    /**
     * Galroto Network URL which is a link to the Operation Center
     * 
     * @return Operation Center URL Info
     */
    private OtherApplicationInfo getOcn() {
        OtherApplicationInfo oai = new OtherApplicationInfo();
        oai.setUrl("/sf/sfmain/do/ocn");

        // The label uses the server's default locale, not the user's.
        oai.setName(MessageUtil.renderStringIfExists(Locale.getDefault(),
                "common", "header.ocn"));
        oai.setType(TYPE_SAME);
        return oai;
    }

    /**
     * Site Wide Applications List.
     * 
     * @param sessionKey
     * @param projectPath
     * @return Linked Applications List
     */
    private List<OtherApplicationInfo> getSiteLinkedApplications(
            UserSessionKey sessionKey, String projectPath) {
        LinkedApplicationService linkedApplications = ServiceUtil.getLinkedApplicationService();
        List<OtherApplicationInfo> partialResult = new ArrayList<OtherApplicationInfo>();
        try {
            @SuppressWarnings("unchecked")
            LinkedApplicationList<LinkedApplicationRow> linkedApplicationList = linkedApplications.listSiteLinkedApplications(sessionKey);
            for (LinkedApplicationRow la : linkedApplicationList) {
                // Exclude eventQ
                if (!"EventQ".equals(la.getTitle())) {
                    OtherApplicationInfo oai = new OtherApplicationInfo();
                    oai.setName(la.getTitle());
                    String sitewideLinkedURL = getSitewideLinkURL(sessionKey,
                            projectPath, la.getId().getGuid());
                    oai.setUrl(sitewideLinkedURL);
                    oai.setType(la.getApplicationType());
                    partialResult.add(oai);
                }
            }
        } catch (RBACPermissionDeniedException e) {
            // Users without permission get no linked applications.
            return Collections.emptyList();
        }

        // Entries keep the order returned by listSiteLinkedApplications.
        return partialResult;
    }

    /**
     * Returns the Sitewide Linked URL
     * 
     * @param sessionKey
     * @param projectPath
     * @param linkAppID
     * @return viewSiteLinkedApplication URL
     */
    private String getSitewideLinkURL(UserSessionKey sessionKey,
            String projectPath, String linkAppID) {
        String sitewideLinkedURL = "/sf/linkedapplication/do/viewSiteLinkedApplication";
        // The project part is added only when a path is given and the user may view that project;
        // the license is ignored for this check. Example: path "projects.demo" and id "app1001"
        // give /sf/linkedapplication/do/viewSiteLinkedApplication/projects.demo?id=app1001.
        if (projectPath != null && !projectPath.isEmpty()) {
            ProjectPath project = ProjectPath.fromMercury(projectPath);
            if (accessControlService.hasGeneralPermissionIgnoringLicense(
                    project, ProjectType.CATEGORY_VIEW.VIEW, sessionKey)) {
                sitewideLinkedURL += "/" + projectPath;
            }
        }
        // The id is always appended, with or without a project part, and is not URL-encoded.
        sitewideLinkedURL += "?id=" + linkAppID;
        return sitewideLinkedURL;
    }

}
