/*
 * Builds one sorted page of detailed project summaries. The request's filter map becomes a service
 * Filter, and the core service returns every matching detailed row. Each row is mapped to a
 * ProjectInfo, with the creation date shifted into the user's time zone. The whole list is then
 * sorted in place and cut to the requested offset and limit. The total count of matches is
 * returned alongside that page. The steps run in a fixed order: filter, fetch, map, sort, page.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.galroto.ctf.common.field.ProjectField;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.comparators.FilterHelper;
import com.galroto.ctf.saturn.client.apps.comparators.PaginationHelper;
import com.galroto.ctf.saturn.client.apps.comparators.SortHelper;
import com.galroto.ctf.saturn.client.apps.users.SimpleUser;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.core.DetailedProjectList;
import com.jalvinex.sf.server.services.core.DetailedProjectRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ListAllProjects implements Command<ListAllProjectsRequest, ListAllProjectsResponse> {

    @Inject
    private CoreService coreService;

    @Inject
    private FilterHelper<DetailedProjectRow, ProjectInfo, ProjectField, ?> mFilterHelper;

    @Inject
    private SortHelper<DetailedProjectRow, ProjectInfo, ProjectField, ?> mSortHelper;

    @Inject
    private PaginationHelper mPaginationHelper;

    @Override
    public Class<ListAllProjectsRequest> getInputClass() {
        return ListAllProjectsRequest.class;
    }

    @Override
    public ListAllProjectsResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            ListAllProjectsRequest input, Session session) {
        ListAllProjectsResponse result = new ListAllProjectsResponse();
        try {
            Filter filter = ((FilterHelper) mFilterHelper).filter(input.getFilter());
            DetailedProjectList<DetailedProjectRow> allProjects = coreService.getDetailedProjectList(filter, true,
                    true, new UserSessionKey[] { sessionKey });
            List<ProjectInfo> projects = new ArrayList<ProjectInfo>();
            for (Iterator<DetailedProjectRow> iterator = allProjects.iterator(); iterator.hasNext();) {
                DetailedProjectRow projectRow = iterator.next();
                projects.add(getProjectInfo(projectRow, currentUserData.getTimeZone()));
            }
            ((SortHelper) mSortHelper).sort(projects, input.getSort());
            result.setProjects(mPaginationHelper.getPaginatedList(input.getOffset(), input.getLimit(), projects));
            // The count comes from the unpaged list, so with 45 matches it reads 45 whichever page
            // is returned.
            result.setCount(projects.size());
            return result;
        } catch (SearchQuerySyntaxException sqse) {
        }
        // A query syntax error in the filter returns null instead of a response object.
        return null;
    }

    private ProjectInfo getProjectInfo(DetailedProjectRow projectRow, TimeZone currentUserTimeZone) {
        ProjectInfo result = new ProjectInfo();
        result.setId(projectRow.getId().getGuid());
        result.setTitle(projectRow.getTitle());
        result.setDescription(projectRow.getDescription());
        result.setPath((projectRow.getPath()).getPathString());
        result.setCreationDate(convert(projectRow.getDateCreated(), currentUserTimeZone));
        result.setProjectMembers(projectRow.getMemberCount());
        result.setAllowed(projectRow.getAllowed());
        result.setTemplateId(projectRow.getTemplateId());
        String templateName;
        // A template id of "---" is copied as the template name as well. Otherwise a missing
        // template name becomes the empty string, so the name is never null.
        if ("---".equals(projectRow.getTemplateId())) {
            templateName = projectRow.getTemplateId();
        } else {
            templateName = projectRow.getTemplateName() != null ? projectRow.getTemplateName() : "";
        }
        result.setTemplateName(templateName);
        // A primary parent object is always attached, even when the row's parent path and title
        // are null.
        ProjectInfo.ParentProjectInfo primary = new ProjectInfo.ParentProjectInfo();
        primary.setPath(projectRow.getPrimaryParentPath());
        primary.setTitle(projectRow.getPrimaryParentTitle());
        result.setPrimaryParent(primary);
        result.setTemplateDeleted(projectRow.isTemplateDeleted());
        // Full names are read at the same index as usernames, so the full-name array must be at
        // least as long. An admin list is set only when usernames are present.
        if (projectRow.getAdminUsernames() != null) {
            List<SimpleUser> admins = new ArrayList<SimpleUser>();
            for (int i = 0; i < projectRow.getAdminUsernames().length; i++) {
                String username = projectRow.getAdminUsernames()[i];
                String fullName = projectRow.getAdminFullNames()[i];
                SimpleUser admin = new SimpleUser();
                admin.setUsername(username);
                admin.setFullName(fullName);
                admins.add(admin);
            }
            result.setProjectAdmins(admins);
        }
        if (projectRow.getAdminGroupNames() != null) {
            // Arrays.asList returns a fixed-size list backed by the row's array, with no copy
            // made.
            result.setProjectAdminGroups(Arrays.asList(projectRow.getAdminGroupNames()));
        }
        return result;
    }

    /**
     * Re-expresses a date so that its wall-clock reading in the JVM default zone equals its
     * reading in the user's zone. It formats in the user's zone, then parses that text with a
     * default-zone formatter. For example, 12:00 UTC with a UTC+2 user and a UTC default zone
     * reads 14:00 and comes back as 14:00 UTC. A null date or a parse failure returns the input
     * unchanged.
     */
    private Date convert(Date date, TimeZone timeZone) {
        if (date != null) {
            DateFormat format = new SimpleDateFormat();
            // Set the time zone to the time zone of the user
            format.setTimeZone(timeZone);
            String modifiedDateString = format.format(date);
            format = new SimpleDateFormat();
            format.setLenient(false);

            try {
                return format.parse(modifiedDateString);
            } catch (ParseException e) {
            }
        }

        return date;
    }
}
