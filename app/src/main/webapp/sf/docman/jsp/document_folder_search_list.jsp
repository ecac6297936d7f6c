<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Folders found by the site search (DocumentFolderListController, searchMode true). --%>
<table border="1" class="searchResults"><c:forEach var="row" items="${documentFolderListPage}"><tr><td colspan="${numCols}"><a href="${pageContext.request.contextPath}/go/${row.id}">${row.id}</a> <c:out value="${row.title}"/></td></tr></c:forEach></table>
<sf:pageXofY listname="documentFolderList"/> <sf:pageNav listname="documentFolderList" retainParams="true"/>
