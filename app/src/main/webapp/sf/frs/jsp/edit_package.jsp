<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A package's title, description and publication (EditPackageAction, EditPackageForm). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<form action="/sf/frs/do/editPackage/${folderPath.pathString}" method="post" id="editPackageForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="version" value="${packageData.version}">
  <p><label><bean:message key="frs.name"/> <input type="text" name="title" value="<c:out value="${editPackageForm.title}"/>"></label></p>
  <p><label><bean:message key="frs.description"/> <textarea name="description"><c:out value="${editPackageForm.description}"/></textarea></label></p>
  <p><label><input type="checkbox" name="isPublished" value="true"<c:if test="${editPackageForm.isPublished}"> checked</c:if>> <bean:message key="frs.published"/></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
