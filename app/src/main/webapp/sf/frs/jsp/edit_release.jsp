<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Edit a release (EditReleaseAction, EditReleaseForm): status and maturity from the lists the action puts. --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<form action="/sf/frs/do/editRelease/${folderPath.pathString}" method="post" id="editReleaseForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <c:if test="${releaseData != null}"><input type="hidden" name="version" value="${releaseData.version}"></c:if>
  <c:set var="f" value="${editReleaseForm}"/>
  <c:set var="t" value="${releaseData != null && empty f.title ? releaseData.title : f.title}"/>
  <c:set var="d" value="${releaseData != null && empty f.description ? releaseData.description : f.description}"/>
  <c:set var="st" value="${releaseData != null && empty f.status ? releaseData.status : f.status}"/>
  <c:set var="mt" value="${releaseData != null && empty f.maturity ? releaseData.maturity : f.maturity}"/>
  <p><label><bean:message key="frs.name"/> <input type="text" name="title" value="<c:out value="${t}"/>"></label></p>
  <p><label><bean:message key="frs.description"/> <textarea name="description"><c:out value="${d}"/></textarea></label></p>
  <p><label><bean:message key="frs.status"/> <select name="status"><c:forEach var="s" items="${statusList}" varStatus="i"><option value="${s}"<c:if test="${s == st}"> selected</c:if>>${statusNames[i.index]}</option></c:forEach></select></label></p>
  <p><label><bean:message key="frs.maturity"/> <select name="maturity"><c:forEach var="v" items="${maturityFieldValues}"><option value="<c:out value="${v.value}"/>"<c:if test="${v.value == mt}"> selected</c:if>><c:out value="${v.display}"/></option></c:forEach></select></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
