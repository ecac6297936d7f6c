<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Task groups found by the site search (TaskGroupListController, searchMode true). --%>
<table border="1" class="searchResults"><c:forEach var="row" items="${taskGroupListPage}"><tr><td colspan="${numCols}"><a href="${pageContext.request.contextPath}/go/${row.id}">${row.id}</a> <c:out value="${row.title}"/></td></tr></c:forEach></table>
<sf:pageXofY listname="taskGroupList"/> <sf:pageNav listname="taskGroupList" retainParams="true"/>
