<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The preferences tab (EditUserPreferencesAction, UserPreferencesForm). --%>
<%@ include file="user_header.jspf" %>
<html:form action="/editUserPreferences" method="post">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="username" value="<c:out value="${username}"/>">
  <p><bean:message key="view_user.monitoring_notification"/>
    <select name="monitoringNotification"><c:forEach var="c" items="${preferenceChoices}">
      <option value="${c}" ${userPreferencesForm.monitoringNotification == c ? 'selected' : ''}>${c}</option></c:forEach></select></p>
  <p><label><input type="checkbox" name="monitoringCcSelf" value="true" ${userPreferencesForm.monitoringCcSelf ? 'checked' : ''}> <bean:message key="view_user.monitoring_cc_self"/></label></p>
  <p><label><input type="checkbox" name="notifyRelationship" value="true" ${userPreferencesForm.notifyRelationship ? 'checked' : ''}> <bean:message key="view_user.notify_relationship"/></label></p>
  <p><bean:message key="view_user.encoding_in_export"/>
    <select name="encodingInExport"><c:forEach var="c" items="${availableCharsets}">
      <option value="${c.value}" ${userPreferencesForm.encodingInExport == c.value ? 'selected' : ''}><c:out value="${c.name}"/></option></c:forEach></select></p>
  <p><button type="submit" name="sfsubmit" value="Save"><bean:message bundle="common" key="button.save"/></button></p>
</html:form>
