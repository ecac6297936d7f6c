<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A new version of the document: its properties and a new file or text (EditDocumentAction, EditDocumentForm; the fields of
     the layout with the document's values, documentData). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<form action="/sf/docman/do/editDocument/${itemPath.pathString}" method="post" enctype="multipart/form-data" id="editDocumentForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="version" value="${editDocumentForm.version}">
  <p><label><bean:message key="document.title"/> <input type="text" name="title" value="<c:out value="${editDocumentForm.title}"/>"></label></p>
  <p><label><bean:message key="document.description"/> <textarea name="description"><c:out value="${editDocumentForm.description}"/></textarea></label></p>
  <p><label><bean:message key="document.status"/> <input type="text" name="status" value="<c:out value="${editDocumentForm.status}"/>"></label></p>
  <%@ include file="field_layout.jspf" %>
  <p><label><input type="radio" name="createOption" value="fromFile" ${editDocumentForm.createOption == 'fromFile' ? 'checked' : ''}> <bean:message key="document.file"/></label> <input type="file" name="file"></p>
  <p><label><input type="radio" name="createOption" value="fromText" ${editDocumentForm.createOption == 'fromText' ? 'checked' : ''}> <bean:message key="document.text"/></label> <textarea name="textContent"><c:out value="${editDocumentForm.textContent}"/></textarea></p>
  <p><label><bean:message key="document.version_comment"/> <input type="text" name="versionComment"></label></p>
  <p><button type="submit" name="sfsubmit" value="Save"><bean:message bundle="common" key="button.save"/></button></p>
</form>
