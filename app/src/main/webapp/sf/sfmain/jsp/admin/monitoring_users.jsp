<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The users who monitor an object (ListMonitoringUsersAction), of the URL's path or of its objid. --%>
<c:set var="s" value="${pageContext.request.contextPath}/sfmain/do"/>
<h1><bean:message key="admin.monitoring_users.pagetitle"/> <c:out value="${objectId}"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<form method="post" action="${s}<c:choose><c:when test="${empty objid}"><c:out value="${requestScope['javax.servlet.forward.path_info']}"/></c:when><c:otherwise>/listMonitoringUsers?objid=<c:out value="${objid}"/></c:otherwise></c:choose>">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table border="1" id="monitoringUsers"><c:forEach var="u" items="${subscriptionsList}"><tr>
    <c:if test="${userMonitoringRemoveEnabled}"><td><input type="checkbox" name="users" value="${u.username}"></td></c:if>
    <td><c:out value="${u.username}"/></td><td><c:out value="${u.fullName}"/></td></tr></c:forEach></table>
  <p><button type="submit" name="sfsubmit" value="add"><bean:message key="admin.monitoring_users.add"/></button>
    <c:if test="${userMonitoringRemoveEnabled}"><button type="submit" name="sfsubmit" value="removeUsers"><bean:message bundle="common" key="button.delete"/></button></c:if></p>
</form>
