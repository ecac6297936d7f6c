/*
 * Lists the projects linked to a given template id, returning their ids, titles and a count.
 * execute passes the template id string to the core service, which returns raw rows.
 * getProjectList then turns each row into a ProjectInfo.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ListProjectsForTemplate implements Command<String, ListProjectsForTemplateResponse> {

    @Inject
    private CoreService coreService;

    /**
     * The request body is read as a bare string holding the template id.
     */
    @Override
    public Class<String> getInputClass() {
        return String.class;
    }

    @Override
    public ListProjectsForTemplateResponse execute(UserSessionKey sessionKey, UserDO currentUserData, String TemplateId, Session session) {

        List<Object[]> projects = coreService.listProjectForTemplate(TemplateId, sessionKey);
        ListProjectsForTemplateResponse listProjectsForTemplateResponse = new ListProjectsForTemplateResponse();
        listProjectsForTemplateResponse.setProjectList(getProjectList(projects));
        // Counts the raw rows, which equals the list size because every row is converted.
        listProjectsForTemplateResponse.setProjectCount(projects.size());
        return listProjectsForTemplateResponse;
    }

    /**
     * Each row must hold the id at index 0 and the title at index 1, both as strings; the other
     * ProjectInfo fields stay unset.
     */
    private List<ProjectInfo> getProjectList(List<Object[]> projects) {
        List<ProjectInfo> projectList = new ArrayList<>();
        for (Object[] object : projects) {
            ProjectInfo project = new ProjectInfo();
            project.setId((String) object[0]);
            project.setTitle((String) object[1]);
            projectList.add(project);
        }
        return projectList;
    }
}
