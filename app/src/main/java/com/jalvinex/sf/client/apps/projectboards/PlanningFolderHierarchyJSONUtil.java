/*
 * Turns a flat list of planning folder rows into a nested JSON tree for the UI. Rows are grouped
 * by parent path into child arrays, the virtual root's array becomes the top level, and a
 * recursive pass links each node to its children and gives it a title joining its ancestors' text
 * with " > ".
 */
package com.jalvinex.sf.client.apps.projectboards;

import com.jalvinex.sf.client.util.Encoder;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.planning.PlanningFolderRow;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * 
 * This class is a helper class that builds the JSON tree for the planning
 * folder hierarchy which is consumed on the UI
 * 
 */
public class PlanningFolderHierarchyJSONUtil {

	private static final String KEY_ID = "id";
	private static final String KEY_TEXT = "text";
	private static final String KEY_ICON_CLASS = "iconCls";
	private static final String ICON_PREFIX = "icon-";
	public static final String KEY_CHILDREN = "children";
	public static final String KEY_ATTRIBUTES = "attributes";
	public static final String KEY_TITLE = "title";
	private static final String CONNECTOR = " > ";

	public static JSONObject buildJSONTree(FolderList<PlanningFolderRow> folderList,
			PlanningFolderRow virtualRootPlanningFolder) {

		// Insertion order keeps sibling nodes in the order the rows arrive.
		Map<String, JSONArray> parentIdToChildrenListMap = new LinkedHashMap<String, JSONArray>();

		for (PlanningFolderRow row : folderList) {
			String parentId = row.getParentFolderPathString();
			JSONObject node = createNode(row);
			JSONArray children = parentIdToChildrenListMap
			.get((parentId));
			if (children == null) {
				children = new JSONArray();
				parentIdToChildrenListMap.put(parentId, children);
			}
			children.add(node);
		}

		JSONObject rootNode = new JSONObject();
		// Rows whose parent chain never reaches the virtual root's path are grouped but never
		// attached. If no row has that path as parent, this is null and the root gets a null
		// children entry.
		JSONArray rootChildNodes = parentIdToChildrenListMap.get(virtualRootPlanningFolder
				.getPathString());
		rootNode.put(KEY_CHILDREN, rootChildNodes);
		populateChildNodes(rootChildNodes, parentIdToChildrenListMap, "");
		return rootNode;
	}

	private static JSONObject createNode(PlanningFolderRow planningFolderRow) {
		JSONObject node = new JSONObject();
		node.put(KEY_ID, planningFolderRow.getPathString());
		// The text is HTML-attribute encoded here, so the titles built later from it carry the
		// encoded form.
		node.put(KEY_TEXT, Encoder.encodeHtmlAttribute(planningFolderRow.getTitle()));
		node.put(KEY_ICON_CLASS, ICON_PREFIX + planningFolderRow.getPlanningFolderTypeName());
		return node;
	}

	private static void populateChildNodes(JSONArray childNodes, Map<String, JSONArray> parentIdToChildrenMap,
			String ancestralHierarchy) {
		if (childNodes != null) {
			for (Object childNode : childNodes) {
				JSONObject node = (JSONObject) childNode;
				JSONObject customAttributes = new JSONObject();
				// For example, a folder Sprint 2 under Release 1 gets the title Release 1 > Sprint
				// 2, while a top-level folder keeps its own text because the prefix starts empty.
				String title = ancestralHierarchy + node.get(KEY_TEXT);
				customAttributes.put(KEY_TITLE, title);
				node.put(KEY_ATTRIBUTES, customAttributes);
				JSONArray nextLevelChildNodes = parentIdToChildrenMap.get(node.get(KEY_ID));
				// Leaf nodes get no children key at all rather than an empty array.
				if (nextLevelChildNodes != null && !nextLevelChildNodes.isEmpty()) {
					node.put(KEY_CHILDREN, nextLevelChildNodes);
					populateChildNodes(nextLevelChildNodes, parentIdToChildrenMap, title + CONNECTOR);
				}
			}
		}
	}
}
