/*
 * Lists the monitoring subscriptions of the current user. The saved filter gains an extra
 * project-path equality condition when a project is in context, and the subscriptions are fetched
 * with it. The project context also decides the visible columns: single-project columns inside a
 * project, cross-project columns with a project title otherwise. The object-type filter choices
 * are built from the user's licenses, de-duplicated in first-seen order, and paired with localized
 * labels. A filter syntax error yields a message and an empty list rather than an aborted page.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.listing.FilterUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.monitoring.MonitoringSubscriptionList;
import com.jalvinex.sf.server.services.monitoring.MonitoringSubscriptionListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.PostType;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.TaskGroupType;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiPageType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ListMonitoredObjectsAction extends AbstractAction {
    /** The MonitoredObjectsList context attribute. */
    public static final String MONITORING_SUBSCRIPTION_LIST = "monitoringSubscriptionList";
    /** The "Filter" button. */
    public static final String FORM_FILTERBOX_FILTER = "Filter";
    /** The "Reset" button. */
    public static final String FORM_FILTERBOX_RESET = "Reset";
    /** Used for filtering on ANY value. */
    public static final String FILTER_ANY_VALUE = "";

    // Possible columns for each type of project.  In the cross-project case the project title column is added.
    private static final Collection<String> smAllColumnsCrossProject;

    static {
        // Arrays.asList gives a fixed-size list; its order is the column order handed to
        // prepareDataList.
        smAllColumnsCrossProject = Arrays.asList(
            "objectTitle",
            "lastModifiedDate",
            "objectTypeName",
            "projectTitle");
    }

    private static final Collection<String> smAllColumnsSingleProject;

    static {
        // This is the same set as the cross-project list, minus projectTitle, since every row then
        // belongs to one project.
        smAllColumnsSingleProject = Arrays.asList(
            "objectTitle",
            "lastModifiedDate",
            "objectTypeName");
    }

    /* (non-Javadoc)
      * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
      */
    public ActionForward protectedExecute(
        ActionMapping actionMapping,
        ActionForm actionForm,
        HttpServletRequest request,
        HttpServletResponse response) throws InvalidPathException {
        ActionErrors errors = new ActionErrors();

        // session key to pass to SF
        UserSessionKey sessionKey = getSessionKey();

        // get the starting filters
        FilterCombiner filterCombiner = null;
        try {
            // collection containing all of our filter fields
            FilterableCollection filterables = new MonitoringSubscriptionListFilter();
            // The saved filter must be a FilterCombiner for the project condition to be added. If
            // getFilter throws, filterCombiner stays null.
            filterCombiner =
                (FilterCombiner) FilterManager.getFilter(
                    request,
                    "sfmain",
                    MONITORING_SUBSCRIPTION_LIST,
                    filterables);
        } catch (FilterException e) {
            SessionMessages.addSessionMessage(
                request, "common", "invalid.filter.error");
        }

        // if specified project
        if (getProjectPath() != null) {
            // add a filter to list
            if (filterCombiner == null) {
                // With no saved filter an AND combiner is created so the project restriction still
                // applies; otherwise the condition is appended to the saved combination.
                filterCombiner = new FilterAndCombiner();
            }
            // add filters as necessary
            filterCombiner.add(StringFilter.newEqualsFilter(
                MonitoringSubscriptionListFilter.PROJECT_PATH_STRING,
                getProjectPath().getProjectPathString()));
        }

        MonitoringSubscriptionList subscriptionsList;
        // get the monitoring subscriptions from server subject to the filter
        try {
            /*
             * List is not self record, therefore if the user no longer has
             * permission to view any artifact in the list, just don't show it
             * as opposed to displaying permission denied message.
             */
            subscriptionsList = ServiceUtil.getMonitoringService().
                getMonitoringSubscriptionsByUser(
                    getUserName(),
                    filterCombiner,
                    false,             // this is not a self user
                    new UserSessionKey[] { sessionKey });
        } catch (SearchQuerySyntaxException e) {
            // Unlike the task listing actions, a syntax error here does not abort: the user gets a
            // message and the page renders.
            SessionMessages.addSessionMessage(
                request,
                new BundledActionMessage(
                "ListMonitoredObjectsAction.error.invalid_subscription_list_filter"));
            // An empty list keeps prepareDataList and the isTruncated check below working on the
            // error path.
            subscriptionsList = new MonitoringSubscriptionList();
        } catch (InvalidUsernameException ise) {
            // An invalid username is not recoverable here and is rethrown wrapped.
            throw new SfSystemException(ise);
        }

        // attach the complex subscription list as bean in request
        DataListUtil.prepareDataList(
            request,
            "sfmain",
            MONITORING_SUBSCRIPTION_LIST,
            (DataList) subscriptionsList,
            null,
            ((getProjectPath() == null) ? smAllColumnsCrossProject : smAllColumnsSingleProject));

        // Each license type below is read from this map and unboxed, one block per license.
        Map<LicenseType, Boolean> licenseMap = getUserLicenseMap();

        // Set the object types and names.
        Set objectTypeSet = new LinkedHashSet();
        
		// SCM related ObjectTypes
		if (licenseMap.get(LicenseType.SCM).booleanValue()) {
			// The LinkedHashSet keeps first-insertion order and drops repeats. With SCM and VC
			// both licensed, Package and Release appear once, at their SCM positions. With only VC
			// licensed, the result is just Package, Release.
			objectTypeSet.add(ForumType.getType().getObjectTypeName());
            objectTypeSet.add(TopicType.getType().getObjectTypeName());
            objectTypeSet.add(PostType.getType().getObjectTypeName());
            objectTypeSet.add(WikiPageType.getType().getObjectTypeName());
            objectTypeSet.add(PackageType.getType().getObjectTypeName());
            objectTypeSet.add(ReleaseType.getType().getObjectTypeName());
		}
		// All ALM related objectTypes
		if (licenseMap.get(LicenseType.ALM).booleanValue()) {
            // With ALM alone the order is Tracker, Artifact, DocumentFolder, Document, TaskGroup,
            // Task, Forum, Topic, Post, Package, Release, WikiPage. With SCM as well, the six SCM
            // types come first and the ALM block adds only Tracker through Task.
            objectTypeSet.add(TrackerType.getType().getObjectTypeName());
            objectTypeSet.add(ArtifactType.getType().getObjectTypeName());
            objectTypeSet.add(DocumentFolderType.getType().getObjectTypeName());
            objectTypeSet.add(DocumentType.getType().getObjectTypeName());
            objectTypeSet.add(TaskGroupType.getType().getObjectTypeName());
            objectTypeSet.add(TaskType.getType().getObjectTypeName());
            objectTypeSet.add(ForumType.getType().getObjectTypeName());
            objectTypeSet.add(TopicType.getType().getObjectTypeName());
            objectTypeSet.add(PostType.getType().getObjectTypeName());

            objectTypeSet.add(PackageType.getType().getObjectTypeName());
            objectTypeSet.add(ReleaseType.getType().getObjectTypeName());
            objectTypeSet.add(WikiPageType.getType().getObjectTypeName());
		}

		// VC related ObjectTypes
		if (licenseMap.get(LicenseType.VC).booleanValue()) {
            // VC and DevOps contribute only Package and Release, which are already present if SCM
            // or ALM is licensed.
            objectTypeSet.add(PackageType.getType().getObjectTypeName());
            objectTypeSet.add(ReleaseType.getType().getObjectTypeName());
		}
		// DevOps related ObjectTypes
		if (licenseMap.get(LicenseType.DEVOPS).booleanValue()) {
            objectTypeSet.add(PackageType.getType().getObjectTypeName());
            objectTypeSet.add(ReleaseType.getType().getObjectTypeName());
		}

        

        List<String> objectTypeList = new ArrayList<String>();
        // The set is copied into a list so the view gets a stable, indexable order and the array
        // below can be built.
        objectTypeList.addAll(objectTypeSet);

        request.setAttribute("objectTypeList", objectTypeList);
        // Each label is looked up under "ObjectTypeAlpha." plus the type name, giving a list
        // parallel to objectTypeList.
        List objectTypeNames = FilterUtil.getLocalizedStringList(
            request,
            "sfmain",
            "ObjectTypeAlpha.",
            objectTypeList.toArray(new String[0]));

        request.setAttribute("objectTypeNames", objectTypeNames);
        request.setAttribute("anyValue", FILTER_ANY_VALUE);

        // A list cut short by the server is still shown, with a warning message added.
        if (subscriptionsList.isTruncated()) {
            SessionMessages.addSessionMessage(
                request, "sfmain", "warning.result.truncated");
        }
        saveErrors(request, errors);
        // highlight the Subscriptions tab
        request.setAttribute("selectedTab", "objects");

        // The forward is reached on both the normal path and the filter-syntax error path.
        return findForward(actionMapping, "list");
    }

    /**
     * Answers the base-class hook with true for this action.
     */
    protected boolean isHistoryEnabledAction() {
        return true;
    }

}
