package com.galroto.ctf.tracker.artifact.ejb.impl;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.tracker.artifact.model.Artifact;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.NumericFilter;
import com.jalvinex.sf.common.filter.SearchFilter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.tracker.SearchTrackerUtil;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.fields.tracker.ArtifactMultiselectFields;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.search.SearchOrFilterDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailListFilter;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.services.tracker.ArtifactListFilter;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TeamAssignmentRuleViolationException;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.SearchOrFilterFieldMap;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.ValueMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;

@Dependent
public class ArtifactHelperBean extends AbstractArtifactHelperBean {

	@EJB
	private CoreService coreService;

	/**
	 * Maps user GUID to full name for each user stored in this artifact's multiselect values.
	 * Returns an empty map when there are none.
	 */
	public Map getUserIdToFullnameMap(ArtifactKey artifactKey) {
		Query query = new Query();
		ArtifactMultiselectFields amFields = new ArtifactMultiselectFields();
		UserFields userFields = new UserFields();

		/*
		 * Here we write the query
		 *
		 * SELECT DISTINCT UserFields.id, UserFields.fullname FROM
		 * ArtifactMultiselectFields, UserFields WHERE
		 * ArtifactMultiselectFields.artifactId = <artifactKey.getGuid()>
		 * AND ArtifactMultiselectFields.valueType = 'sfuser'
		 * AND UserFields.id = ArtifactMultiselectFields.valueId
		 */

		FieldElement amArtifactId = query.addMember(amFields.artifactId(), "artfactId");
		FieldElement amValueType = query.addMember(amFields.valueType(), "valueType");
		FieldElement amValueId = query.addMember(amFields.valueId(), "valueId");
		FieldElement userFullName = query.addMember(userFields.fullName(), "fullName");
		FieldElement userId = query.addMember(userFields.id(), "userId");

		query.addWhere(new EqualityClause(amArtifactId, 0, artifactKey.getGuid()));
		query.addWhere(new EqualityClause(amValueType, 0, "sfuser"));
		// Joins the two tables: the multiselect value ID must equal the user ID.
		query.addWhere(new EqualityClause(amValueId, 0, userId));
		// The select order fixes the row layout read below: index 0 is the UserKey and index 1 is
		// the full name.
		query.addSelect(userId); // Returned values: UserKey
		query.addSelect(userFullName); // Returned values: String
		// Distinct keeps a user who appears in several multiselect fields from producing duplicate
		// rows.
		query.setDistinct(true); // only 1 copy of UserKey/String pair returned

		List results = query.selectMultiple(null);

		Map userIdToFullNameMap = new HashMap();

		// Get the results of the query and save them in the userIdToFullNameHashMap
		for (Iterator iterator = results.iterator(); iterator.hasNext();) {
			Object[] resultRow = (Object[]) iterator.next();

			UserKey userKey = (UserKey) resultRow[0];
			String userFullname = (String) resultRow[1];

			userIdToFullNameMap.put(userKey.getGuid(), userFullname);
		}

		return userIdToFullNameMap;
	}

	/**
	 * Only map values whose runtime array type is UserKey[] are read. Every value must be an
	 * Object[], or the cast throws. The LinkedHashSet removes duplicate GUIDs and keeps them in
	 * first-seen order.
	 */
	public Map getUserIdToFullnameMap(ValueMap flexFields) {
		Map userIdToFullnameMap = new HashMap();
		
		// first pull out all of the unique user keys
		
		Set userKeysSet = new LinkedHashSet();
		
		for (Iterator entryIterator = flexFields.entrySet().iterator(); entryIterator.hasNext();) {
			Map.Entry entry = (Map.Entry) entryIterator.next();
			
			Object[] values = (Object[]) entry.getValue();
			
			if (values instanceof UserKey[]) {
				
				for (int i = 0; i < values.length; i++) {
					UserKey userKey = (UserKey) values[i];

					userKeysSet.add(userKey.getGuid());
				}
			}
		}
		
		com.galroto.ctf.common.services.user.UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
		
		// now we can pull out the users in one shot
		
		List<String> userKeyList = new ArrayList<String>(userKeysSet);
		
		// Looks up all users in one call. IDs with no returned user are simply absent from the
		// map.
		List<User> userList = userService.listUsersByIds(userKeyList, new String[0]);
		
		// finally load the hash map
		
		for (int i = 0; i < userList.size(); i++) {
			User user = (User) userList.get(i);
			
			userIdToFullnameMap.put(user.getId(), user.getFullName());
		}

		return userIdToFullnameMap;
	}

	/**
	 * Clears the rank only when the artifact is an Item instance; the delete notification is sent
	 * in every case. A missing artifact is rethrown as an unchecked SfSystemException.
	 */
	public void prepareForDeleteArtifact(IItem artifact, boolean projectDeleteContext) {
		try {
			if ((Object) artifact instanceof Item) {
				// Clear the rank of the artifact before it is deleted
				Artifact artifactToDelete = (Artifact) artifactRepository.findById(((Item) (Object) artifact).getId());
				artifactToDelete.setRank((long) 0);
			}
			ArtifactDO artifactDO = getArtifactData((ArtifactKey) coreService.getItemKey(artifact));
			ItemEvent.notifyDelete(artifactDO, projectDeleteContext);
		}
		catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Reads the artifact before touching it, then rereads it, so notifyUpdate gets a distinct
	 * before and after state; reading only after the touch would make both snapshots the same. The
	 * removed attachment is passed as the fourth argument.
	 */
	public void prepareForDeleteArtifactAttachment(AttachmentDO attachmentDO) {
		try {
			ArtifactDO originalArtifactDO = getArtifactData((ArtifactKey) attachmentDO.getObjectId());
			coreService.touchItem((ItemKey) originalArtifactDO.getId());
			ArtifactDO updatedArtifactDO = getArtifactData(originalArtifactDO.key());
			ItemEvent.notifyUpdate(originalArtifactDO, updatedArtifactDO, null, new AttachmentDO[] { attachmentDO });
		}
		catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}

	public ArtifactDO createArtifact(TrackerKey trackerKey, PlanningFolderKey planningFolderKey, String title,
		String description, String group, String category, String status, String customer, int priority,
		int estimatedEffort, int actualEffort, int remainingEffort, boolean autosumming, int points,
		String assignedUsername, ReleaseKey reportedInKey, ReleaseKey resolvedInKey, ValueMap flexFields,
		StoredFileDO[] attachmentFiles, Set<String> tagIds) throws FieldException, InvalidUsernameException,
		ArtifactFieldRequiredException, NoSuchObjectException, FieldValueLengthException, InvalidFieldValueException,
		TransitionViolationException, PlanningFolderRuleViolationException, TeamAssignmentRuleViolationException,
		InvalidTagException, PermissionDeniedException {

		// Delegates to the longer overload, passing false for its extra boolean before tagIds.
		return createArtifact(trackerKey, planningFolderKey, title, description, group, category, status, customer,
			priority, estimatedEffort, actualEffort, remainingEffort, autosumming, points, assignedUsername,
			reportedInKey, resolvedInKey, flexFields, attachmentFiles, false, tagIds);
	}

	/**
	 * Every criterion present in the map is ANDed into the result, and the values within one
	 * criterion are ORed. Keys that are absent add nothing.
	 */
	public Filter getArtifactSearchFilters(SearchOrFilterDO searchDO) throws NoSuchObjectException {
		FilterCombiner filters = new FilterAndCombiner();
		FolderKey folderId = searchDO.getFolderId();
		SearchOrFilterFieldMap searchFieldMap = searchDO.getSearchOrFilterFields();

		addFiltersForTextSearch(filters, searchFieldMap);

		// artifact Id
		if (searchFieldMap.containsKey("artifactId")) {
			String artifactId = getFilterMapString(searchFieldMap, "artifactId");

			filters.add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.ID, artifactId));
		}

		// planning folder Id
		if (searchFieldMap.containsKey("planningFolderId")) {
			String planningFolderId = getFilterMapString(searchFieldMap, "planningFolderId");
			// Matches the folder's descendants as well as the folder itself, so artifacts in
			// subfolders are included.
			FolderList<FolderRow> planningFolderList = listPlanningFolderDescendants(planningFolderId);
			FilterOrCombiner orCombiner = new FilterOrCombiner();

			for (FolderRow pfRow : planningFolderList) {
				orCombiner.add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.PLANNING_FOLDER_ID, pfRow.getId()
					.getGuid()));
			}

			// Add the current planning folder
			orCombiner.add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.PLANNING_FOLDER_ID, planningFolderId));

			filters.add(orCombiner);
		}

		// Determine the submitted & last modified date boundaries, if applicable

		String submittedDateOption = getFilterMapString(searchFieldMap, "submittedDateOption");
		String lastModifiedDateOption = getFilterMapString(searchFieldMap, "lastModifiedDateOption");

		if (submittedDateOption != null) {
			if (submittedDateOption.equals("relativeDates")) {
				Calendar from = Calendar.getInstance();
				String submittedPeriodOption = getFilterMapString(searchFieldMap, "submittedPeriodOption");
				String submittedPeriods = getFilterMapString(searchFieldMap, "submittedPeriods");
				int numberOfPeriods = getFilterMapInteger(searchFieldMap, "submittedNumberOfPeriods");

				// Moves "from" back by N periods from now; for example, with 3 and a period that
				// maps to days, "from" becomes three days ago. The period option must be present
				// when relativeDates is chosen. Values other than beforeTheLast or withinTheLast
				// add no filter.
				from.add(SearchTrackerUtil.convertPeriodToCalendarField(submittedPeriods), -numberOfPeriods);

				if (submittedPeriodOption.equals("beforeTheLast")) {
					// we want everything BEFORE this specified amount of time
					filters.add(DateFilter.newBeforeFilter(ArtifactDetailListFilter.SUBMITTED_DATE, from
						.getTime()));
				}
				else if (submittedPeriodOption.equals("withinTheLast")) {
					// everything AFTER the specified amount of time UP UNTIL today, so describe a date range
					Calendar to = Calendar.getInstance();
					filters.add(DateFilter.newBetweenFilter(ArtifactDetailListFilter.SUBMITTED_DATE, from
						.getTime(), to.getTime()));
				}

			}
			else if (submittedDateOption.equals("dateRange")) {
				// Either bound may be absent. Two bounds give a range through two ANDed filters;
				// no bounds give no filter.
				Date from = (Date) searchFieldMap.get("submittedAfter");
				Date to = (Date) searchFieldMap.get("submittedBefore");

				if (from != null) {
					// from becomes the lower bound
					filters.add(DateFilter.newAfterFilter(ArtifactDetailListFilter.SUBMITTED_DATE, from));
				}
				if (to != null) {
					// to becomes the upper bound
					filters.add(DateFilter.newBeforeFilter(ArtifactDetailListFilter.SUBMITTED_DATE, to));
				}
			}
		}

		// Last modified date
		if (lastModifiedDateOption != null) {
			if (lastModifiedDateOption.equals("relativeDates")) {
				Calendar from = Calendar.getInstance();
				String lastModifiedPeriodOption = getFilterMapString(searchFieldMap,
					"lastModifiedPeriodOption");
				String lastModifiedPeriods = getFilterMapString(searchFieldMap,
					"lastModifiedPeriods");
				int numberOfPeriods = getFilterMapInteger(searchFieldMap,
					"lastModifiedNumberOfPeriods");

				// Same relative-date rules as the submitted date, applied to the last modified
				// date.
				from.add(SearchTrackerUtil.convertPeriodToCalendarField(lastModifiedPeriods), -numberOfPeriods);

				if (lastModifiedPeriodOption.equals("beforeTheLast")) {
					// we want everything BEFORE this specified amount of time
					filters.add(DateFilter.newBeforeFilter(ArtifactDetailListFilter.LAST_MODIFIED_DATE, from
						.getTime()));
				}
				else if (lastModifiedPeriodOption.equals("withinTheLast")) {
					// everything AFTER the specified amount of time UP UNTIL today, so describe a date range
					Calendar to = Calendar.getInstance();
					filters.add(DateFilter.newBetweenFilter(ArtifactDetailListFilter.LAST_MODIFIED_DATE,
						from.getTime(), to.getTime()));
				}

			}
			else if (lastModifiedDateOption.equals("dateRange")) {
				Date from = (Date) searchFieldMap.get("lastModifiedAfter");
				Date to = (Date) searchFieldMap.get("lastModifiedBefore");

				if (from != null) {
					// from becomes the lower bound
					filters.add(DateFilter.newAfterFilter(ArtifactDetailListFilter.LAST_MODIFIED_DATE, from));
				}

				if (to != null) {
					// to becomes the upper bound
					filters.add(DateFilter.newBeforeFilter(ArtifactDetailListFilter.LAST_MODIFIED_DATE, to));
				}
			}
		}

		// Priority, if any

		if (searchFieldMap.containsKey("priorities")) {
			FilterOrCombiner orCombiner = new FilterOrCombiner();

			String[] priorities = (String[]) searchFieldMap.get("priorities");
			boolean addPriorityFilter = true;

			for (int i = 0; i < priorities.length; i++) {
				String priority = priorities[i];

				// "any" anywhere in the list drops the whole priority filter, including values
				// already added before it. Any other entry must parse as an integer or parseInt
				// throws NumberFormatException.
				if ("any".equals(priority)) {
					// if we match "any" we simply dont AND any priority filter to the
					// list
					addPriorityFilter = false;
					break;
				}

				Integer priorityValue = Integer.parseInt(priority);

				orCombiner.add(NumericFilter.newEqualFilter(ArtifactDetailListFilter.PRIORITY, priorityValue));
			}

			if (addPriorityFilter) {
				filters.add(orCombiner);
			}
		}

		// Status Types, if any

		if (searchFieldMap.containsKey("statusTypes")) {
			FilterOrCombiner orCombiner = new FilterOrCombiner();

			String[] statusTypes = (String[]) searchFieldMap.get("statusTypes");

			for (String statusType : statusTypes) {
				orCombiner.add(StringFilter.newEqualsFilter(ArtifactListFilter.STATUS_CLASS, statusType));
			}

			filters.add(orCombiner);
		}

		// Assigned to, if any

		if (searchFieldMap.containsKey("assignedTo")) {
			FilterOrCombiner orCombiner = new FilterOrCombiner();
			String[] assignedToUsernames = (String[]) searchFieldMap.get("assignedTo");
			boolean foundAny = false;

			for (int i = 0; i < assignedToUsernames.length; i++) {
				String assignedToUsername = assignedToUsernames[i];

				// "any" drops the assignee filter entirely. "me" is replaced by the current user's
				// username before matching.
				if ("any".equals(assignedToUsername)) {
					foundAny = true;
					break;
				}

				if ("me".equals(assignedToUsername)) {
					assignedToUsername = authenticationService.getCurrentUserData(false).getUsername();
				}
				// else use the specified username as-is

				orCombiner.add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.ASSIGNED_TO_USERNAME,
					assignedToUsername));
			}

			if (!foundAny) {
				filters.add(orCombiner);
			}
		}

		// Submitted by, if any

		if (searchFieldMap.containsKey("submittedBy")) {
			FilterOrCombiner orCombiner = new FilterOrCombiner();
			String[] submittedByUsernames = (String[]) searchFieldMap.get("submittedBy");
			boolean foundAny = false;

			for (int i = 0; i < submittedByUsernames.length; i++) {
				String submittedByUsername = submittedByUsernames[i];

				// Same rules as assignedTo: "any" drops the filter and "me" means the current
				// user.
				if ("any".equals(submittedByUsername)) {
					foundAny = true;
					break;
				}

				if ("me".equals(submittedByUsername)) {
					submittedByUsername = authenticationService.getCurrentUserData(false).getUsername();
				}
				// else use the specified username as-is

				orCombiner.add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.SUBMITTED_BY_USERNAME,
					submittedByUsername));
			}

			if (!foundAny) {
				filters.add(orCombiner);
			}
		}

		// Deal with the flexfields

		addFiltersForFlexFields(filters, searchFieldMap, folderId);

		return filters;
	}

	/**
	 * Adds the "full text search terms", if any were specified.
	 */
	private void addFiltersForTextSearch(FilterCombiner parentFilter, SearchOrFilterFieldMap searchFieldMap) {
		if (searchFieldMap.containsKey("searchText")) {
			// Only the first element of the searchText array is used.
			String searchText = ((String[]) searchFieldMap.get("searchText"))[0];
			boolean includeAttachments = getFilterMapBoolean(searchFieldMap, "inAttachments", false);
			boolean includeComments = getFilterMapBoolean(searchFieldMap, "inComments", false);

			// When searching across all text fields, a single artifact-wide search
			// filter is used; otherwise title and description get their own filters.

			FilterOrCombiner orCombiner = new FilterOrCombiner();

			// The all-text-fields flag wins; inTitle and inDescription are then ignored. If none
			// of the three flags is set, an empty OR combiner is still added.
			if (getFilterMapBoolean(searchFieldMap, "inAllTextFields", false)) {
				orCombiner.add(SearchFilter.newSearchFilter(ArtifactDetailListFilter.ARTIFACT, searchText, true,
					includeComments, includeAttachments));
			}
			else {
				// Comments and attachments are searched only by the first of the title or
				// description filters added, so the same text is not matched there twice. With
				// both flags set, the description filter searches only the description.
				if (getFilterMapBoolean(searchFieldMap, "inTitle", false)) {
					orCombiner.add(SearchFilter.newSearchFilter(ArtifactDetailListFilter.TITLE, searchText, true,
						includeComments, includeAttachments));
					// modify search options
					includeComments = false;
					includeAttachments = false;
				}

				if (getFilterMapBoolean(searchFieldMap, "inDescription", false)) {
					orCombiner.add(SearchFilter.newSearchFilter(ArtifactDetailListFilter.DESCRIPTION, searchText, true,
						includeComments, includeAttachments));
					// modify search options
					includeComments = false;
					includeAttachments = false;
				}
			}

			parentFilter.add(orCombiner);
		}
	}

}
