<%-- The position of each child task group (ReorderTaskGroupsAction): the reorder form of planning folders, whose keys name their bundle. --%><%@ include file="/planning/jsp/reorder.jsp" %>
