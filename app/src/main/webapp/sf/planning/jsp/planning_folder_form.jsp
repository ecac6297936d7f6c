<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A planning folder's fields (CreatePlanningFolderAction with pfAction "create", EditPlanningFolderAction;
     CreatePlanningFolderForm). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<c:set var="f" value="${createPlanningFolderForm}"/>
<form action="${requestScope['javax.servlet.forward.request_uri']}" method="post" id="planningFolderForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <c:if test="${pfAction != 'create'}"><input type="hidden" name="version" value="${f.version}"></c:if>
  <p><label><bean:message key="planning.name"/> <input type="text" name="name" value="<c:out value="${f.name}"/>"></label></p>
  <p><label><bean:message key="planning.description"/> <textarea name="description"><c:out value="${f.description}"/></textarea></label></p>
  <p><label><bean:message key="planning.type"/> <select name="type"><c:forEach var="t" items="Standard,Release,Iteration"><option<c:if test="${t == (empty f.type ? userSelectedType : f.type)}"> selected</c:if>>${t}</option></c:forEach></select></label></p>
  <p><label><bean:message key="planning.status"/> <select name="status"><c:forEach var="v" items="${statusFieldValues}"><option value="<c:out value="${v.value}"/>"<c:if test="${v.value == f.status}"> selected</c:if>><c:out value="${v.display}"/></option></c:forEach></select></label></p>
  <p><label><bean:message key="planning.start_date.fieldname"/> <input type="text" name="startDate" value="<c:out value="${f.startDate}"/>"></label>
    <label><bean:message key="planning.end_date"/> <input type="text" name="endDate" value="<c:out value="${f.endDate}"/>"></label></p>
  <p><label><bean:message key="planning.capacity"/> <input type="text" name="capacity" value="<c:out value="${f.capacity}"/>"></label>
    <label><bean:message key="planning.points_capacity"/> <input type="text" name="pointsCapacity" value="<c:out value="${f.pointsCapacity}"/>"></label>
    <input type="hidden" name="trackerUnitId" value="<c:out value="${f.trackerUnitId}"/>">
    <input type="hidden" name="burndownViewMode" value="<c:out value="${empty f.burndownViewMode ? 'EFFORT' : f.burndownViewMode}"/>"></p>
  <c:if test="${frsPermission}"><p><label><bean:message key="planning.release"/> <select name="releasePath"><option value=""></option><c:forEach var="r" items="${releaseList}"><option value="${r.path.pathString}"<c:if test="${r.path.pathString == f.releasePath}"> selected</c:if>><c:out value="${r.title}"/></option></c:forEach></select></label></p></c:if>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
