<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The users who monitor an object (ListMonitoringUsersAction), of the URL's path or of its objid or id; for a forum whose
     admin may create forums (allowGroupSubscription) also the groups (subscribedGroups: group id, full name), added
     through the group picker (addGroup) and removed by their boxes (userGroups). --%>
<c:set var="s" value="${pageContext.request.contextPath}/sfmain/do"/>
<c:set var="self">${s}<c:choose><c:when test="${!empty objid}">/listMonitoringUsers?objid=<c:out value="${objid}"/></c:when><c:when test="${!empty param.id}">/listMonitoringUsers?id=<c:out value="${param.id}"/></c:when><c:otherwise><c:out value="${requestScope['javax.servlet.forward.path_info']}"/></c:otherwise></c:choose></c:set>
<h1><bean:message key="admin.monitoring_users.pagetitle"/> <c:out value="${objectId}"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<c:if test="${allowGroupSubscription}"><p><a href="${self}${empty objid && empty param.id ? '?' : '&amp;'}selectedTab=users"><bean:message key="admin.monitoring_users.tab.users"/></a>
  | <a href="${self}${empty objid && empty param.id ? '?' : '&amp;'}selectedTab=groups"><bean:message key="admin.monitoring_users.tab.groups"/></a></p></c:if>
<form method="post" action="${self}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="selectedTab" value="<c:out value="${selectedTab}"/>">
  <c:choose><c:when test="${allowGroupSubscription && selectedTab == 'groups'}">
  <table border="1" id="monitoringGroups"><c:forEach var="g" items="${subscribedGroups}"><tr>
    <td><input type="checkbox" name="userGroups" value="${g.get(0)}"></td><td><c:out value="${g.get(1)}"/></td></tr></c:forEach></table>
  <p><button type="submit" name="sfsubmit" value="addGroup"><bean:message key="admin.monitoring_users.add_groups"/></button>
    <button type="submit" name="sfsubmit" value="removeGroup"><bean:message bundle="common" key="button.delete"/></button></p>
  </c:when><c:otherwise>
  <table border="1" id="monitoringUsers"><c:forEach var="u" items="${subscriptionsList}"><tr>
    <c:if test="${userMonitoringRemoveEnabled}"><td><input type="checkbox" name="users" value="${u.username}"></td></c:if>
    <td><c:out value="${u.username}"/></td><td><c:out value="${u.fullName}"/></td></tr></c:forEach></table>
  <p><button type="submit" name="sfsubmit" value="add"><bean:message key="admin.monitoring_users.add"/></button>
    <c:if test="${userMonitoringRemoveEnabled}"><button type="submit" name="sfsubmit" value="removeUsers"><bean:message bundle="common" key="button.delete"/></button></c:if></p>
  </c:otherwise></c:choose>
</form>
