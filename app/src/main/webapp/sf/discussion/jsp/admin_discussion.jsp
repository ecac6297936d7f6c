<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project's defaults for forum posting and monitoring (AdminDiscussionAction, adminDiscussionForm). --%>
<form action="/sf/discussion/do/adminDiscussion/${folderPath.pathString}" method="post" id="adminDiscussionForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="forum.web_posting"/> <select name="webPosting"><c:forEach var="o" items="${webPostingOptions}"><option value="${o.value}"<c:if test="${o.value == adminDiscussionForm.map.webPosting}"> selected</c:if>>${o.key}</option></c:forEach></select></label></p>
  <p><label><bean:message key="forum.email_posting"/> <select name="emailPosting"><c:forEach var="o" items="${emailPostingOptions}"><option value="${o.value}"<c:if test="${o.value == adminDiscussionForm.map.emailPosting}"> selected</c:if>>${o.key}</option></c:forEach></select></label></p>
  <p><label><bean:message key="forum.email_monitoring"/> <select name="emailMonitoring"><c:forEach var="o" items="${emailMonitoringOptions}"><option value="${o.value}"<c:if test="${o.value == adminDiscussionForm.map.emailMonitoring}"> selected</c:if>>${o.key}</option></c:forEach></select></label></p>
  <p><button type="submit" name="sfsubmit" value="save"><bean:message bundle="common" key="button.save"/></button></p>
</form>
