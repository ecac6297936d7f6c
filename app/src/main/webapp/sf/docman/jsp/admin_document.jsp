<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The document fields and separators of the project's document root folder in their layout order (folderLayoutList,
     folderLayoutFieldsMap), a separator's ?fldly= popup, Save layout (ApplyChanges with folderLayoutIds: the rows' layout
     ids in the order of the positions typed on the rows, a row given another's position taking its place), and the
     folder's default reviewers (AdminDocumentAction). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<c:set var="fp" value="${folderPath.pathString}"/>
<form action="/sf/docman/do/adminDocument/${fp}" method="post" id="adminDocumentForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="folderLayoutIds">
  <table id="documentFields" border="1">
    <tr><th></th><th><bean:message key="field.name"/></th><th><bean:message key="field.display_type"/></th><th><bean:message key="field.required"/></th><th><bean:message key="field.disabled"/></th></tr>
    <c:forEach var="row" items="${folderLayoutList}" varStatus="s">
      <c:set var="field" value="${empty row.fieldId ? null : folderLayoutFieldsMap[row.fieldId.guid]}"/>
      <tr><td><input type="text" size="3" class="layoutPosition" id="${row.key.guid}" value="${s.index}"> <input type="radio" name="selectedField" value="${empty field ? row.key.guid : field.id.guid}"></td><td><c:choose><c:when test="${empty field}"><a class="editSeparator"
          href="/sf/docman/do/adminDocument/${fp}?fldly=${row.key.guid}"><c:out value="${row.fieldLabel}"/><c:if test="${empty row.fieldLabel}"><bean:message
          key="admin.document.separator_type.value.${row.fieldName}"/></c:if></a></c:when><c:otherwise><c:out value="${field.name}"/></c:otherwise></c:choose></td>
        <td><c:choose><c:when test="${empty field}"><bean:message key="admin.document.separator_type.value.${row.fieldName}"/></c:when><c:otherwise><bean:message
          bundle="tracker" key="field.displaytype.${field.fieldDisplayType}"/></c:otherwise></c:choose></td>
        <td><c:if test="${field.isRequired}"><bean:message key="field.required"/></c:if></td><td><c:if test="${field.isDisabled}"><bean:message key="field.disabled"/></c:if></td></tr>
    </c:forEach>
  </table>
  <p><button type="submit" name="sfsubmit" value="Edit" onclick="var a = $('input[name=selectedField]:checked').closest('tr').find('a.editSeparator'); if (a.length) { location.href = a.attr('href'); return false; }"><bean:message key="edit_field.title"/></button>
    <button type="submit" name="sfsubmit" value="Disable">Disable</button> <button type="submit" name="sfsubmit" value="Enable">Enable</button>
    <button type="submit" name="sfsubmit" value="Delete"><bean:message bundle="common" key="button.delete"/></button>
    <button type="submit" name="sfsubmit" value="ApplyChanges" onclick="setLayoutOrder(this.form)"><bean:message bundle="tracker" key="admin_tracker.saveLayout"/></button>
    <a id="createField" href="/sf/docman/do/createField/${fp}"><bean:message key="create_field.title"/></a>
    <c:forEach var="t" items="sectionSeparator,columnSeparator,rowSeparator"><a class="addSeparator" href="/sf/docman/do/adminDocument/${fp}?labelPopup=${t}"><bean:message key="admin.document.separator_type.value.${t}"/></a> </c:forEach></p>
  <p><label><bean:message key="field.default_reviewers"/> <input type="text" name="requiredReviewers" value="<c:out value="${reviewers}"/>"></label>
    <sf:userPicker formname="adminDocumentForm" elementname="requiredReviewers" configuration="10"/>
    <button type="submit" name="sfsubmit" value="SaveReviewers"><bean:message bundle="common" key="button.save"/></button></p>
</form>
