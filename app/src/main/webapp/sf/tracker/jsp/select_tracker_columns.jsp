<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Popup: the columns of the artifact list (SelectTrackerColumnsAction, SelectTrackerColumnsForm: state; allColumnKeys,
     allColumnNames, selectedColumnKeys, mandatoryColumn, columnWarning), of the planning folder views
     (SelectPlanningColumnsAction, SelectRankPlanningColumnsAction) or of the team view (ConfigureTeamViewColumnsAction:
     teamId); the form posts to the action that showed it. --%>
<!DOCTYPE html>
<html><head><title><bean:message key="select_columns.pagetitle"/></title></head><body>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<p><c:out value="${columnWarning}"/> <bean:message key="select_columns.mandatory"/> <c:out value="${mandatoryColumn}"/></p>
<form method="post" action="<c:out value="${requestScope['javax.servlet.forward.request_uri']}"/>">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <c:if test="${not empty teamId}"><input type="hidden" name="teamId" value="<c:out value="${teamId}"/>"></c:if>
  <input type="hidden" name="contextPath" value="<c:out value="${contextPathValue}"/>">
  <c:forEach var="key" items="${allColumnKeys}" varStatus="s">
    <c:set var="chosen" value="false"/><c:forEach var="k" items="${selectedColumnKeys}"><c:if test="${k == key}"><c:set var="chosen" value="true"/></c:if></c:forEach>
    <p><label><input type="checkbox" name="state" value="<c:out value="${key}"/>"<c:if test="${chosen}"> checked</c:if>> <c:out value="${allColumnNames[s.index]}"/></label></p>
  </c:forEach>
  <p><button type="submit" name="sfsubmit" value="Apply"><bean:message key="select_columns.apply"/></button></p>
</form>
</body></html>
