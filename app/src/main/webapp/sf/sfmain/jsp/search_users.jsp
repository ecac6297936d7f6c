<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Find users (SearchUsersAction, FindUsersForm: match, status; userList of the users found). --%>
<h1><bean:message key="search_users.pagetitle"/></h1>
<form method="post" action="${pageContext.request.contextPath}/sfmain/do/searchUsers">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="search_users.match"/> <input type="text" name="match" value="<c:out value="${findUsersForm.match}"/>"></label>
     <input type="submit" name="sfsubmit" value="<bean:message key="search_users.submit"/>"></p>
</form>
<table border="1"><c:forEach var="row" items="${userList}"><tr>
  <td><a href="${pageContext.request.contextPath}/global/do/viewUser/<c:out value="${row.username}"/>"><c:out value="${row.username}"/></a></td>
  <td><c:out value="${row.fullName}"/></td></tr></c:forEach></table>
