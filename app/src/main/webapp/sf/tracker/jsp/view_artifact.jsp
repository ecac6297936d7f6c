<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %><%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%-- An artifact (ViewArtifactAction: artifactDO, fieldsMap, assignedToUserId; ArtifactSummaryController: hasCloneArtifactPermission), edited in place: status, priority, the custom
     fields of the layout (fieldNameList, fieldsMap; their values in the form's flexFieldsMap), its planning folder
     (planningFolderDisplay) and team (selectedTeamId, teamTitle), chosen in the pickers, and a comment (ViewArtifactForm); the users who may see it; links to the title and description editor (EditArtifactAction) and the print page. --%>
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
  <input type="hidden" name="category" value="<c:out value="${artifactDO.category}"/>">
  <input type="hidden" name="group" value="<c:out value="${artifactDO.group}"/>">
  <input type="hidden" name="customer" value="<c:out value="${artifactDO.customer}"/>">
  <input type="hidden" name="attachmentsId" value="<c:out value="${param.attachmentsId}"/>">
  <p><label><bean:message key="list_artifacts.status"/> <select name="status">
    <c:forEach var="v" items="${fieldsMap['status'].fieldValues}"><option value="<c:out value="${v.value}"/>"<c:if test="${v.value == artifactDO.status}"> selected</c:if>><c:out value="${v.value}"/></option></c:forEach>
  </select></label></p>
  <p><label><bean:message key="list_artifacts.priority"/> <select name="priority">
    <c:forEach var="p" begin="0" end="5"><option value="${p}"<c:if test="${p == artifactDO.priority}"> selected</c:if>>${p}</option></c:forEach>
  </select></label></p>
  <p><label><bean:message key="Artifact.assignedTo"/> <input type="text" name="_FullName_assignedUser" readonly value="<c:out value="${assignedToFullName}"/>"></label>
    <input type="hidden" name="assignedUser" value="<c:out value="${assignedToUserId}"/>"> <sf:userPicker formname="artifactForm" elementname="assignedUser" configuration="9"/></p>
  <p><label><bean:message key="Artifact.planningFolder"/> <input type="text" name="_Title_planningFolder" readonly value="<c:out value="${empty planningFolderDisplay ? noneDisplayValue : fn:join(planningFolderDisplay, ' > ')}"/>"></label>
    <input type="hidden" name="planningFolder" value="${artifactDO.planningFolderId.guid}">
    <a id="planningFolderPicker" href="${pageContext.request.contextPath}/tracker/do/planningFolderPopup/${folderPath}?folderKey=${artifactDO.planningFolderId.guid}" onclick="return NewWindow(this.href, 'planningFolderPicker', 500, 500, 'yes')"><bean:message key="picker_popup.pagetitle"/></a></p>
  <p><label><bean:message key="Artifact.team"/> <input type="text" name="_Title_team" readonly value="<c:out value="${teamTitle}"/>"></label>
    <input type="hidden" name="team" value="<c:out value="${selectedTeamId}"/>">
    <a id="teamPicker" href="${pageContext.request.contextPath}/tracker/do/teamSelectionPopup/${folderPath}?teamId=<c:out value="${selectedTeamId}"/>" onclick="return NewWindow(this.href, 'teamPicker', 500, 500, 'yes')"><bean:message key="picker_popup.pagetitle"/></a></p>
  <c:set var="flexfieldsMap" value="${viewArtifactForm.flexFieldsMap}" scope="request"/><%@ include file="custom_fields.jspf" %>
  <p><label><bean:message key="view_artifact.comment"/> <textarea name="comment"></textarea></label></p>
  <p><input type="submit" name="sfsubmit" value="Save"> <button type="submit" name="sfsubmit" value="SaveAndView"><bean:message key="create_artifact.save_and_view"/></button></p>
</form>
</c:if>
<tiles:insert definition="tracker.artifactDependencies"/>
<tiles:insert definition="sf.monitorButton"/>
<tiles:insert definition="sf.associations"/>
<tiles:insert definition="sf.auditTrail"/>
