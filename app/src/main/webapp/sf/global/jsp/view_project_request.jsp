<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A project request (ViewProjectRequestAction: projectRequest, templateList, alreadyHandled), approved with an optional
     template or rejected through HandleProjectRequestAction (ProjectRequestForm). --%>
<h1><bean:message key="view_project_request.pagetitle"/>: <c:out value="${projectRequest.title}"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<table border="1">
  <tr><td><bean:message key="view_request.name"/></td><td id="requestName"><c:out value="${projectRequest.name}"/></td></tr>
  <tr><td><bean:message key="view_request.description"/></td><td><c:out value="${projectRequest.description}"/></td></tr>
  <tr><td><bean:message key="view_request.requestedBy"/></td><td><c:out value="${projectRequest.createdByFullName}"/></td></tr>
  <tr><td><bean:message key="view_request.status"/></td><td id="requestStatus"><c:out value="${projectRequest.status}"/></td></tr>
</table>
<c:if test="${empty alreadyHandled}">
<form method="post" action="${pageContext.request.contextPath}/global/do/handleProjectRequest">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="requestId" value="<c:out value="${projectRequest.id}"/>">
  <p><label><input type="radio" name="selectedAction" value="approve" checked> <bean:message key="view_request.approve"/></label>
    <label><input type="radio" name="selectedAction" value="reject"> <bean:message key="view_request.reject"/></label></p>
  <p><label><bean:message key="view_request.template"/> <select name="templateId"><option value=""></option>
    <c:forEach var="t" items="${templateList}"><option value="<c:out value="${t.id}"/>"><c:out value="${t.title}"/></option></c:forEach></select></label></p>
  <p><label><bean:message key="view_request.comment"/> <textarea name="comment"></textarea></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
</c:if>
