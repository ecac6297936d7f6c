<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A new package (CreatePackageAction, CreatePackageForm). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<form action="/sf/frs/do/createPackage/${folderPath.pathString}" method="post" id="createPackageForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="frs.name"/> <input type="text" name="title" value="<c:out value="${createPackageForm.title}"/>"></label></p>
  <p><label><bean:message key="frs.description"/> <textarea name="description"><c:out value="${createPackageForm.description}"/></textarea></label></p>
  <p><label><input type="checkbox" name="isPublished" value="true"> <bean:message key="frs.published"/></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
