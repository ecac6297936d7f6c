<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Users found by the site search (UserListController, searchMode true). --%>
<div><sf:pageXofY listname="userList" listType="user"/> <sf:pageNav listname="userList"/></div>
<table border="1" class="searchResults"><c:forEach var="row" items="${userListPage}"><tr><td colspan="${numCols}"><a href="${pageContext.request.contextPath}/go/${row.id}">${row.id}</a> <c:out value="${row.username}"/> <c:out value="${row.fullName}"/></td></tr></c:forEach></table>
