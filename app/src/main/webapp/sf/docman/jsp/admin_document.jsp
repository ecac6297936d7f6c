<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The document fields of the project's document root folder and its default reviewers (AdminDocumentAction). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<c:set var="fp" value="${folderPath.pathString}"/>
<form action="/sf/docman/do/adminDocument/${fp}" method="post" id="adminDocumentForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table id="documentFields" border="1">
    <tr><th></th><th><bean:message key="field.name"/></th><th><bean:message key="field.display_type"/></th><th><bean:message key="field.required"/></th><th><bean:message key="field.disabled"/></th></tr>
    <c:forEach var="e" items="${folderLayoutFieldsMap}">
      <tr><td><input type="radio" name="selectedField" value="${e.key}"></td><td><c:out value="${e.value.name}"/></td>
        <td>${e.value.fieldDisplayType}</td><td>${e.value.isRequired}</td><td>${e.value.isDisabled}</td></tr>
    </c:forEach>
  </table>
  <p><button type="submit" name="sfsubmit" value="Edit"><bean:message key="edit_field.title"/></button>
    <button type="submit" name="sfsubmit" value="Disable">Disable</button> <button type="submit" name="sfsubmit" value="Enable">Enable</button>
    <button type="submit" name="sfsubmit" value="Delete"><bean:message bundle="common" key="button.delete"/></button>
    <a id="createField" href="/sf/docman/do/createField/${fp}"><bean:message key="create_field.title"/></a>
    <c:forEach var="t" items="sectionSeparator,columnSeparator,rowSeparator"><a class="addSeparator" href="/sf/docman/do/adminDocument/${fp}?labelPopup=${t}"><bean:message key="admin.document.separator_type.value.${t}"/></a> </c:forEach></p>
  <p><label><bean:message key="field.default_reviewers"/> <input type="text" name="requiredReviewers" value="<c:out value="${reviewers}"/>"></label>
    <sf:userPicker formname="adminDocumentForm" elementname="requiredReviewers" configuration="10"/>
    <button type="submit" name="sfsubmit" value="SaveReviewers"><bean:message bundle="common" key="button.save"/></button></p>
</form>
