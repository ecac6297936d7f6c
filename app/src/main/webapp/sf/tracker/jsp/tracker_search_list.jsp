<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Trackers found by the site search (TrackerListController, searchMode true), paged keeping the query (selectedTab). --%>
<table border="1" class="searchResults"><c:forEach var="row" items="${trackerListPage}"><tr><td colspan="${numCols}"><a href="${pageContext.request.contextPath}/go/${row.id}">${row.id}</a> <c:out value="${row.title}"/></td></tr></c:forEach></table>
<sf:pageXofY listname="trackerList"/> <sf:pageNav listname="trackerList" retainParams="true"/>
