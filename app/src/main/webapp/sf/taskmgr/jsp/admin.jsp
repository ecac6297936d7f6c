<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %><%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%-- The task administration: the form of the action of the URL (AdminGeneralSettings, AdminAlert, AdminCalendar,
     AdminChangeApproval actions and their controllers). --%>
<c:set var="pp" value="${projectPath.projectPathString}"/>
<c:set var="adminPage" value="${requestScope['org.apache.struts.action.mapping.instance'].path}"/>
<p><a href="/sf/taskmgr/do/adminGeneralSettings/${pp}"><bean:message key="admin.general"/></a> | <a href="/sf/taskmgr/do/adminAlert/${pp}"><bean:message key="admin.alert"/></a>
 | <a href="/sf/taskmgr/do/adminCalendar/${pp}"><bean:message key="admin.calendar"/></a> | <a href="/sf/taskmgr/do/adminChangeApproval/${pp}"><bean:message key="admin.change_approval"/></a></p>
<form action="/sf/taskmgr/do${adminPage}/${pp}" method="post" id="adminForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <c:choose>
    <c:when test="${adminPage == '/adminGeneralSettings'}"><c:set var="f" value="${taskStatusRollupPreferenceForm}"/>
      <%-- each field (before the colon) under the label of its status --%>
      <c:forEach var="ps" items="notStartedPercentage:NotStarted,completePercentage:Complete,OKPercentage:OK,warningPercentage:Warning,alertPercentage:Alert">
        <c:set var="p" value="${fn:substringBefore(ps, ':')}"/>
        <p><label><bean:message key="Task.status.value.${fn:substringAfter(ps, ':')}"/> <input type="text" name="${p}" value="${f[p]}"> %</label></p>
      </c:forEach>
    </c:when>
    <c:when test="${adminPage == '/adminAlert'}"><tiles:insert definition="taskmgr.adminAlert"/></c:when>
    <c:when test="${adminPage == '/adminCalendar'}">
      <%-- an unticked box sends the hidden false (a ticked one's true comes first): AdminCalendarForm's reset loads the stored default --%>
      <p><label><input type="checkbox" name="includeWeekends" value="true" ${adminCalendarForm.includeWeekends ? 'checked' : ''}> <bean:message key="admin.include_weekends"/></label>
        <input type="hidden" name="includeWeekends" value="false"></p>
    </c:when>
    <c:otherwise><tiles:insert definition="taskmgr.adminChangeApproval"/></c:otherwise>
  </c:choose>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
