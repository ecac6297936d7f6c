<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Saved searches republished as "list" (SavedSearchListController, tile attribute listName). --%>
<ul id="savedSearchList"><c:forEach var="row" items="${list}"><li><c:out value="${row.name}"/> (<c:out value="${row.folderTitle}"/>)</li></c:forEach></ul>
