<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %><%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%-- An artifact (ViewArtifactAction: artifactDO, fieldsMap, assignedToUserId; ArtifactSummaryController: hasCloneArtifactPermission), edited in place: status, priority, the built-in
     fields (builtin_fields.jspf), the custom fields of the layout (fieldNameList, fieldsMap; their values in the form's
     flexFieldsMap) and a comment (ViewArtifactForm); the users who may see it; links to the title and description editor (EditArtifactAction) and the print page. --%>
<h1><c:out value="${artifactDO.id.guid}"/>: <c:out value="${artifactDO.title}"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<c:set var="artifactPath" value="${folderPath}/${artifactDO.id.guid}"/>
<p><a id="editArtifact" href="${pageContext.request.contextPath}/tracker/do/editArtifact/${artifactPath}"><bean:message key="edit_artifact.pagetitle"/></a>
   <a id="printArtifact" href="${pageContext.request.contextPath}/tracker/do/printArtifact/${artifactPath}"><bean:message key="print_artifact.link"/></a>
   <a id="addAttachment" href="${pageContext.request.contextPath}/tracker/do/addAttachment/${artifactPath}"><bean:message key="add_attachment.pagetitle"/></a>
   <c:if test="${hasCloneArtifactPermission}"><a id="cloneArtifact" href="${pageContext.request.contextPath}/tracker/do/cloneArtifact/${artifactPath}"><bean:message key="clone_artifact.link"/></a></c:if>
   <a id="attachments" href="${pageContext.request.contextPath}/sfmain/do/viewAttachments/${artifactPath}"><bean:message key="view_artifact.attachments"/> (${attachmentCount})</a>
   <a id="usersWithViewPermission" href="${pageContext.request.contextPath}/sfmain/do/listUsersWithViewPermission/${artifactPath}" onclick="return NewWindow(this.href, 'usersWithViewPermission', 500, 500, 'yes')"><bean:message bundle="sfmain" key="list_users_with_view_permission.pagetitle"/></a></p>
<c:forEach var="f" items="category,group,customer"><c:set var="label"><bean:message key="Artifact.${f}"/></c:set><tiles:insert definition="tracker.artifactField"><tiles:put name="fieldName" value="${f}"/><tiles:put name="fieldLabel" value="${label}"/></tiles:insert></c:forEach>
<div id="description"><c:out value="${artifactDO.description}"/></div>
<c:if test="${hasEditPermission}">
<form method="post" id="artifactForm" action="${pageContext.request.contextPath}/tracker/do/viewArtifact/${artifactPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="version" value="${artifactDO.version}">
  <input type="hidden" name="attachmentsId" value="<c:out value="${param.attachmentsId}"/>">
  <p><label><bean:message key="list_artifacts.status"/> <select name="status">
    <c:forEach var="v" items="${fieldsMap['status'].fieldValues}"><option value="<c:out value="${v.value}"/>"<c:if test="${v.value == artifactDO.status}"> selected</c:if>><c:out value="${v.value}"/></option></c:forEach>
  </select></label></p>
  <p><label><bean:message key="list_artifacts.priority"/> <select name="priority">
    <c:forEach var="p" begin="0" end="5"><option value="${p}"<c:if test="${p == artifactDO.priority}"> selected</c:if>>${p}</option></c:forEach>
  </select></label></p>
  <p><label><bean:message key="Artifact.assignedTo"/> <input type="text" name="_FullName_assignedUser" readonly value="<c:out value="${assignedToFullName}"/>"></label>
    <input type="hidden" name="assignedUser" value="<c:out value="${assignedToUserId}"/>"> <sf:userPicker formname="artifactForm" elementname="assignedUser" configuration="9"/></p>
  <c:set var="values" value="${artifactDO}"/><c:set var="onCreate" value="${false}"/><%@ include file="builtin_fields.jspf" %>
  <c:set var="flexfieldsMap" value="${viewArtifactForm.flexFieldsMap}" scope="request"/><%@ include file="custom_fields.jspf" %>
  <p><label><bean:message key="view_artifact.comment"/> <textarea name="comment"></textarea></label></p>
  <p><input type="submit" name="sfsubmit" value="Save"> <button type="submit" name="sfsubmit" value="SaveAndView"><bean:message key="create_artifact.save_and_view"/></button></p>
</form>
</c:if>
<tiles:insert definition="tracker.artifactDependencies"/>
<tiles:insert definition="sf.monitorButton"/>
<tiles:insert definition="sf.associations"/>
<tiles:insert definition="sf.auditTrail"/>
