/*
 * Groups artifact report rows by one tracker field and builds the key-to-label map used as group
 * titles, with one enum constant per grouping field. Callers pass a grouping name to the static
 * groupBy, groupByTrackerForExport or getGroupByTitle methods. Each looks the constant up
 * case-insensitively in a static map filled at class load, then calls that constant's two abstract
 * methods. Grouping puts rows with an empty or null field value under the key "unassigned", and
 * several title maps add an entry for that key next to the field's own values.
 */
package com.galroto.ctf.saturn.client.apps.reports.common;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.CustomDataList;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.reporting.ArtifactReportList;
import com.jalvinex.sf.server.services.reporting.ArtifactReportRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

public enum GroupByTrackerField {
	/**
	 * Puts every row into one bucket keyed "none"; the title map holds only "none" mapped to
	 * "NONE".
	 */
	None{
		public Map<String, List<ArtifactReportRow>> groupArtifactsByField(ArtifactReportList artifactsList) {
			Map<String, List<ArtifactReportRow>> groupedArtifactsMap = new HashMap<String, List<ArtifactReportRow>>();
			for (Object obj : artifactsList) {
				ArtifactReportRow artifactReportRow = (ArtifactReportRow) obj;
				// NONE is non-empty, so groupByArtifactRow keeps it as the key instead of
				// replacing it with "unassigned".
				groupByArtifactRow(NONE, artifactReportRow, groupedArtifactsMap);
			}
			return groupedArtifactsMap;
		}
		
		public Map<String, String> getTrackerFieldIdAndName(HttpServletRequest request, String projectId, String... trackerIds) {
			Map<String, String> idAndNamesMap = new LinkedHashMap<String, String>();
			idAndNamesMap.put(NONE, NONE.toUpperCase());
			return idAndNamesMap;
		}
	},
	/**
	 * Rows are keyed by their category text, so the title map keys must be the same raw values.
	 */
	Category {
		public Map<String, List<ArtifactReportRow>> groupArtifactsByField(ArtifactReportList artifactsList) {
			Map<String, List<ArtifactReportRow>> groupedArtifactsMap = new HashMap<String, List<ArtifactReportRow>>();
			for (Object obj : artifactsList) {
				ArtifactReportRow artifactReportRow = (ArtifactReportRow) obj;
				groupByArtifactRow(artifactReportRow.getCategory(), artifactReportRow, groupedArtifactsMap);
			}
			return groupedArtifactsMap;
		}
	
		public Map<String, String> getTrackerFieldIdAndName(HttpServletRequest request, String projectId, String... trackerIds) {
			Map<String, String> idAndNamesMap = null;
			// Reads the values of the field named exactly "category" from each tracker; each value
			// is both key and label, so it matches a row's category text directly.
			idAndNamesMap = getTrackerFieldIdAndNameMap(request, "category", trackerIds);
			// Added after the tracker values, so it comes last in the LinkedHashMap; the label is
			// the reporting bundle text with a trailing space.
			idAndNamesMap.put(UNASSIGNED, getLocalizedString(request, "unassigned"));
			return idAndNamesMap;
		}	
	},
	/**
	 * Same pattern as Category, but keyed by the row's group value and the tracker field named
	 * "group".
	 */
	Group {
		public Map<String, List<ArtifactReportRow>> groupArtifactsByField(ArtifactReportList artifactsList) {
			Map<String, List<ArtifactReportRow>> groupedArtifactsMap = new HashMap<String, List<ArtifactReportRow>>();
			for (Object obj : artifactsList) {
				ArtifactReportRow artifactReportRow = (ArtifactReportRow) obj;
				groupByArtifactRow(artifactReportRow.getGroupValue(), artifactReportRow, groupedArtifactsMap);
			}
			return groupedArtifactsMap;
		}

		public Map<String, String> getTrackerFieldIdAndName(HttpServletRequest request, String projectId, String... trackerIds) {
			Map<String, String> idAndNamesMap = null;
			idAndNamesMap = getTrackerFieldIdAndNameMap(request, "group", trackerIds);
			idAndNamesMap.put(UNASSIGNED, getLocalizedString(request, "unassigned"));
			return idAndNamesMap;
		}	
	},
	/**
	 * Same pattern as Category, but keyed by customer and the tracker field named "customer".
	 */
	Customer {
		public Map<String, List<ArtifactReportRow>> groupArtifactsByField(ArtifactReportList artifactsList) {
			Map<String, List<ArtifactReportRow>> groupedArtifactsMap = new HashMap<String, List<ArtifactReportRow>>();
			for (Object obj : artifactsList) {
				ArtifactReportRow artifactReportRow = (ArtifactReportRow) obj;
				groupByArtifactRow(artifactReportRow.getCustomer(), artifactReportRow, groupedArtifactsMap);
			} 
			return groupedArtifactsMap;
		}

		public Map<String, String> getTrackerFieldIdAndName(HttpServletRequest request, String projectId, String... trackerIds) {
			Map<String, String> idAndNamesMap = null;
			idAndNamesMap = getTrackerFieldIdAndNameMap(request, "customer", trackerIds);
			idAndNamesMap.put(UNASSIGNED, getLocalizedString(request, "unassigned"));
			return idAndNamesMap;
		}	
	},
	Priority {
		public Map<String, List<ArtifactReportRow>> groupArtifactsByField(ArtifactReportList artifactsList) {
			Map<String, List<ArtifactReportRow>> groupedArtifactsMap = new HashMap<String, List<ArtifactReportRow>>();
			for (Object obj : artifactsList) {
				ArtifactReportRow artifactReportRow = (ArtifactReportRow) obj;
				// The numeric priority becomes a decimal string so row keys such as "3" line up
				// with the "0".."5" keys of the title map; this string is never empty, so these
				// rows never fall under "unassigned".
				String priority = Integer.toString(artifactReportRow.getPriority().intValue());
				groupByArtifactRow(priority, artifactReportRow, groupedArtifactsMap);
			}
			return groupedArtifactsMap;
		}
		
		public Map<String, String> getTrackerFieldIdAndName(HttpServletRequest request, String projectId, String... trackerIds) {
			Map<String, String> idAndNamesMap = new LinkedHashMap<String, String>(6);
			String appName = "tracker";
			// Builds six fixed entries, e.g. i = 2 gives key "2" with the label from
			// "artifact.priority.value.2" in the tracker bundle; no "unassigned" entry is added.
			for (int i = 0; i < 6; i++) {
				String name = MessageUtil.renderString(request, appName, "artifact.priority.value." + i);
				idAndNamesMap.put(Integer.toString(i), name);
			}
			return idAndNamesMap;
		}
	},
	Status {
		public Map<String, List<ArtifactReportRow>> groupArtifactsByField(ArtifactReportList artifactsList) {
			Map<String, List<ArtifactReportRow>> groupedArtifactsMap = new HashMap<String, List<ArtifactReportRow>>();
			for (Object obj : artifactsList) {
				ArtifactReportRow artifactReportRow = (ArtifactReportRow) obj;
				groupByArtifactRow(artifactReportRow.getStatus(), artifactReportRow, groupedArtifactsMap);
			}
			return groupedArtifactsMap;
		}
		
		public Map<String, String> getTrackerFieldIdAndName(HttpServletRequest request, String projectId, String... trackerIds) {
			Map<String, String> idAndNamesMap = null;
			idAndNamesMap = getTrackerFieldIdAndNameMap(request, "status", trackerIds);
			idAndNamesMap.put(UNASSIGNED, getLocalizedString(request, "unassigned"));
			return idAndNamesMap;
		}
	},
	AssignedTo {
		public Map<String, List<ArtifactReportRow>> groupArtifactsByField(ArtifactReportList artifactsList) {
			Map<String, List<ArtifactReportRow>> groupedArtifactsMap = new HashMap<String, List<ArtifactReportRow>>();
			for (Object obj : artifactsList) {
				ArtifactReportRow artifactReportRow = (ArtifactReportRow) obj;
				// Rows are keyed by username, and a blank username becomes "unassigned".
				groupByArtifactRow(artifactReportRow.getAssignedToUsername(), artifactReportRow, groupedArtifactsMap);
			}
			return groupedArtifactsMap;
		}
		
		public Map<String, String> getTrackerFieldIdAndName(HttpServletRequest request, String projectId, String... trackerIds) {
			Map<String, String> idAndNamesMap = new LinkedHashMap<String, String>();
			UserService userService = ServiceUtil.getUserService();
			UserSessionKey usersessionKey = SessionManager.getUserSessionKey(request);
			try {
				// Lists active users with a null filter and maps each username to that user's full
				// name.
				UserList userList = userService.listActiveUsers(null, new UserSessionKey[] { usersessionKey });
				for (Object userObj : userList) {
					UserRow user = (UserRow) userObj;
					idAndNamesMap.put(user.getUsername(), user.getFullName());
				}
			} catch (SearchQuerySyntaxException e) {
			}
			// This entry uses the key "nobody" with the shared "unassigned" label.
			idAndNamesMap.put(NOBODY, getLocalizedString(request, "unassigned"));
			return idAndNamesMap;
		}
		
	},
	Team {
		public Map<String, List<ArtifactReportRow>> groupArtifactsByField(ArtifactReportList artifactsList) {
			Map<String, List<ArtifactReportRow>> groupedArtifactsMap = new HashMap<String, List<ArtifactReportRow>>();
			for (Object obj : artifactsList) {
				ArtifactReportRow artifactReportRow = (ArtifactReportRow) obj;
				TeamKey teamKey = artifactReportRow.getTeamId();
				// A row with no team key goes under "unassigned"; a team with an empty GUID also
				// ends up there through groupByArtifactRow.
				String key = teamKey != null ? teamKey.getGuid() : UNASSIGNED;
				groupByArtifactRow(key, artifactReportRow, groupedArtifactsMap);
			}
			return groupedArtifactsMap;
		}
		
		public Map<String, String> getTrackerFieldIdAndName(HttpServletRequest request, String projectId, String... trackerIds) {
			Map<String, String> idAndNamesMap = new LinkedHashMap<String, String>();
			TeamService teamService = ServiceUtil.getTeamService();
			UserSessionKey usersessionKey = SessionManager.getUserSessionKey(request);
			try {
				// Teams are looked up for the projects that ReportHelper derives from the tracker
				// ids, and each team id is mapped to its title.
				List<String> projectIds = ReportHelper.getProjectIds(request, trackerIds);
				Iterable<Team> teams = teamService.getTeams(projectIds, new String[] {usersessionKey.getGuid()});
				for (Team team : teams) {
					idAndNamesMap.put(team.getId(), team.getTitle());
				}
			} catch (InvalidProjectException e) {
			} catch (NoSuchObjectException e) {
			} catch (PermissionDeniedException e) {
			}
			idAndNamesMap.put(UNASSIGNED, getLocalizedString(request, "unassigned"));
			return idAndNamesMap;
		}
	};
	
	/**
	 * A case-insensitive TreeMap, so "category", "Category" and "CATEGORY" all resolve to the same
	 * constant.
	 */
	private static Map<String, GroupByTrackerField> groupByEnumsMap = new TreeMap<String, GroupByTrackerField>(String.CASE_INSENSITIVE_ORDER);
	private static final String NONE ="none";
	private static final String NOBODY = "nobody";
	private static final String UNASSIGNED = "unassigned";
	
	/**
	 * Reads "tracker_report." + name from the "reporting" bundle and appends a space, e.g.
	 * "unassigned" reads the key "tracker_report.unassigned".
	 */
	private static String getLocalizedString(HttpServletRequest request, String name) {
		return MessageUtil.renderString(request, "reporting", "tracker_report." + name) + " ";
	}
	
	/**
	 * Resolves the tracker's folder and then all fields of that folder, using the request's
	 * session key for both calls. A NoSuchObjectException propagates, and
	 * getTrackerFieldIdAndNameMap catches it and skips that tracker.
	 */
	private static FieldDO[] getFieldDOs(HttpServletRequest request, String trackerId) throws NoSuchObjectException {
		UserSessionKey usersessionKey = SessionManager.getUserSessionKey(request);
		FolderDO folderData = ServiceUtil.getCoreService().getFolderData(new TrackerKey(trackerId), new UserSessionKey[] { usersessionKey });
		return ServiceUtil.getFieldService().getAllFields(folderData.getId(), new UserSessionKey[] { usersessionKey });
	}
	
	/**
	 * Collects the values of the field whose name equals groupFieldName exactly (case-sensitive)
	 * across all trackers. Each value is both key and label. A value seen in several trackers
	 * keeps one entry at its first position. Null trackerIds yields an empty map. A tracker
	 * whose lookup throws NoSuchObjectException is skipped, and the scan goes on with the rest.
	 */
	private static Map<String, String> getTrackerFieldIdAndNameMap(HttpServletRequest request, String groupFieldName, String... trackerIds) {
		Map<String, String> idAndNamesMap = new LinkedHashMap<String, String>();
		if (trackerIds == null) {
			return idAndNamesMap;
		}
		FieldDO[] fdoss;
		for (String trackerId : trackerIds) {
			try {
				fdoss = getFieldDOs(request, trackerId);
			} catch (NoSuchObjectException ex) {
				continue;
			}
				for (FieldDO field : fdoss) {
					String fieldName = (field).getName();
					if (!fieldName.equals(groupFieldName)) {
						continue;
					}
					FieldValueDO[] fieldValues = field.getFieldValues();
					for (FieldValueDO fieldValue : fieldValues) {
						idAndNamesMap.put(fieldValue.getValue(), fieldValue.getValue());
					}
					// Only the first field with the matching name is read in each tracker.
					break;
				}
			}
	
		return idAndNamesMap;
	}
	
	static {
		// Registers each constant under its lower-cased name, e.g. AssignedTo as "assignedto".
		// Lookups are case-insensitive, so the exact case stored here does not matter.
		GroupByTrackerField types[] = values();
		for (GroupByTrackerField type : types) {
			groupByEnumsMap.put(type.name().toLowerCase(), type);
		}
	}

	/**
	 * Appends the row to the list for its key, creating the list on first use. Rows keep their
	 * input order inside a bucket, but the order of buckets in a HashMap is unspecified.
	 */
	private static void groupByArtifactRow(String name, ArtifactReportRow artifactReportRow, Map<String, List<ArtifactReportRow>> groupedArtifactsMap) {
		name = !StringUtil.isEmpty(name) ? name : UNASSIGNED;
		List<ArtifactReportRow> artifactReportRows = groupedArtifactsMap.get(name);
		if (artifactReportRows == null) {
			artifactReportRows = new ArrayList<ArtifactReportRow>();
		}
		artifactReportRows.add(artifactReportRow);
		// For an existing key this stores the same list again; for a new key it inserts the list
		// just created.
		groupedArtifactsMap.put(name, artifactReportRows);
	}
	
	/**
	 * A name that matches no constant makes the lookup return null, so this call throws
	 * NullPointerException.
	 */
	public static Map<String, List<ArtifactReportRow>> groupBy(String groupBy, ArtifactReportList artifactsList) {
		return groupByEnumsMap.get(groupBy).groupArtifactsByField(artifactsList);
	}
	
	/**
	 * Flattens the per-tracker lists into one ArtifactReportList and adds each tracker's rows
	 * bucket by bucket, so rows with the same key sit next to each other. A null map yields an
	 * empty list.
	 */
	public static DataList groupByTrackerForExport(String groupBy, Map<String, CustomDataList> artifactsList) {
		DataList dataList = new ArtifactReportList();
		String[] columnNames = null;
		if(artifactsList == null) {
			return dataList;
		}
		 for (String trackerId : artifactsList.keySet()) {
			 ArtifactReportList artifactList;
			 CustomDataList customDataList = artifactsList.get(trackerId);
			 columnNames = customDataList.getColumnNames();
			 // Each value must be an ArtifactReportList, or this cast throws ClassCastException.
			 artifactList = (ArtifactReportList) customDataList;
			 // Empty trackers add no rows and do not set column names.
			 if (artifactList.size() == 0) {
				 continue;
			 }
			 // An unknown groupBy name fails here only if at least one tracker list is non-empty.
			 Map<String, List<ArtifactReportRow>> groupedArtifactsMap = groupByEnumsMap.get(groupBy).groupArtifactsByField(artifactList);
			 for (String tracker : groupedArtifactsMap.keySet()) {
				List<ArtifactReportRow> artifacts = groupedArtifactsMap.get(tracker);
				dataList.addAll(artifacts);
			}
			 // Set on every non-empty tracker, so the result keeps the column names of the last
			 // non-empty tracker visited.
			 if (columnNames != null) {
				dataList.setColumnNames(columnNames);
			}
		 }
		 return dataList;
	}
	
	/**
	 * Returns the title map of the constant whose name matches groupBy case-insensitively; an
	 * unknown name throws NullPointerException.
	 */
	public static Map<String, String> getGroupByTitle(HttpServletRequest request, String groupBy, String projectId, String... trackerIds) {
		return groupByEnumsMap.get(groupBy).getTrackerFieldIdAndName(request, projectId, trackerIds);
	}
	
	/**
	 * Implementations return a new map from grouping key to rows and put blank keys under
	 * "unassigned" through groupByArtifactRow.
	 */
	protected abstract Map<String, List<ArtifactReportRow>> groupArtifactsByField(ArtifactReportList artifactsList);
	
	/**
	 * Implementations return an insertion-ordered map from grouping key to display label for the
	 * report's group headings.
	 */
	protected abstract Map<String, String> getTrackerFieldIdAndName(HttpServletRequest request, String projectId, String... trackerIds);
}
