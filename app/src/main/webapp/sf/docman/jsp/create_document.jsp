<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A document from an uploaded file or a text (CreateDocumentAction, CreateDocumentForm; the fields of the
     layout, fieldNameList: name and label, with the form's values). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<form action="/sf/docman/do/createDocument/${folderPath.pathString}" method="post" enctype="multipart/form-data" id="createDocumentForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="document.title"/> <input type="text" name="title" value="<c:out value="${createDocumentForm.title}"/>"></label></p>
  <p><label><bean:message key="document.description"/> <textarea name="description"><c:out value="${createDocumentForm.description}"/></textarea></label></p>
  <p><label><bean:message key="document.status"/> <select name="status"><option>Draft</option><option>Final</option></select></label></p>
  <table id="fieldLayout"><c:forEach var="layoutField" items="${fieldNameList}"><tiles:insert definition="docman.documentField"><tiles:put name="fieldName" value="${layoutField[0]}"/><tiles:put name="fieldLabel" value="${layoutField[1]}"/></tiles:insert></c:forEach></table>
  <p><label><input type="radio" name="createOption" value="fromFile" checked> <bean:message key="document.file"/></label> <input type="file" name="file"></p>
  <p><label><input type="radio" name="createOption" value="fromText"> <bean:message key="document.text"/></label> <textarea name="textContent"></textarea></p>
  <p><label><bean:message key="document.version_comment"/> <input type="text" name="versionComment"></label></p>
  <p><button type="submit" name="sfsubmit" value="SaveAndView"><bean:message bundle="common" key="button.save"/></button></p>
</form>
