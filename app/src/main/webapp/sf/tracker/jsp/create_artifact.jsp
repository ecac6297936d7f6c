<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %><%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%-- Create an artifact (CreateArtifactAction, CreateArtifactForm; CreateArtifactController: the field names; the built-in fields (builtin_fields.jspf); the custom fields of the layout, fieldNameList and
     fieldsMap, with flexfieldsMap's values), also the form a clone fills (CloneArtifactAction:
     formAction, statusField, priorityField, sourceArtfKey), and the one of a new parent or child
     (CreateArtifactDependencyAction: dependentArtifactId, newDependencyType; its form createArtifactDependencyForm). --%>
<c:set var="values" value="${empty createArtifactDependencyForm ? createArtifactForm : createArtifactDependencyForm}"/>
<h1><bean:message key="create_artifact.pagetitle"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<form method="post" id="artifactForm" action="${pageContext.request.contextPath}/tracker/do/${empty formAction ? (empty param.dependentArtifactId ? 'createArtifact' : 'createArtifactDependency') : formAction}/${folderPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="estimatedEffortUnit" value="<c:out value="${values.estimatedEffortUnit}"/>">
  <input type="hidden" name="remainingEffortUnit" value="<c:out value="${values.remainingEffortUnit}"/>">
  <c:if test="${not empty param.dependentArtifactId}"><input type="hidden" name="dependentArtifactId" value="<c:out value="${param.dependentArtifactId}"/>">
    <input type="hidden" name="newDependencyType" value="<c:out value="${param.newDependencyType}"/>"></c:if>
  <c:if test="${not empty sourceArtfKey}"><input type="hidden" name="sourceArtfKey" value="<c:out value="${sourceArtfKey}"/>"></c:if>
  <p><label><bean:message key="tracker.title"/> <input type="text" name="title" value="<c:out value="${values.title}"/>"></label></p>
  <p><label><bean:message key="tracker.description"/> <textarea name="description"><c:out value="${values.description}"/></textarea></label></p>
  <p><label><bean:message key="list_artifacts.status"/> <select name="${statusFieldName}">
    <c:forEach var="v" items="${statusField.fieldValues}"><option value="<c:out value="${v.value}"/>"<c:if test="${v.value == values.status}"> selected</c:if>><c:out value="${v.value}"/></option></c:forEach>
  </select></label></p>
  <p><label><bean:message key="list_artifacts.priority"/> <select name="${priorityFieldName}">
    <c:forEach var="p" begin="0" end="5"><option value="${p}"<c:if test="${p == values.priority}"> selected</c:if>>${p}</option></c:forEach>
  </select></label></p>
  <p><label><bean:message key="Artifact.assignedTo"/> <input type="text" name="_FullName_assignedUser" readonly value="<c:out value="${assignedToUserName}"/>"></label>
    <input type="hidden" name="assignedUser" value="<c:out value="${assignedToUserId}"/>"> <sf:userPicker formname="artifactForm" elementname="assignedUser" configuration="9"/></p>
  <c:set var="onCreate" value="${true}"/><%@ include file="builtin_fields.jspf" %>
  <%@ include file="custom_fields.jspf" %>
  <p><input type="submit" name="sfsubmit" value="Save"> <button type="submit" name="sfsubmit" value="SaveAndView"><bean:message key="create_artifact.save_and_view"/></button></p>
</form>
