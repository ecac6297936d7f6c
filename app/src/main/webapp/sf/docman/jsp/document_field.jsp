<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- One field of the document field layout (DocumentFieldController, tile attributes fieldName and fieldLabel; its renderers leave
     displayLabel and fieldDO in the session, "noDisplay" in the request): a separator's label, or a custom field: on the create page
     its input, the form's flexFieldValue(<field id>) or flexFields(<field id>), with createDocumentForm's values by field id; on the
     edit page (editDocumentForm) its input with the document's values by field name (documentData); else those values. The edit and
     properties pages also show the custom fields hidden on create. --%>
<c:set var="f" value="${sessionScope.fieldDO}"/><c:set var="create" value="${not empty createDocumentForm}"/>
<c:choose><c:when test="${empty f.memberName}"><c:if test="${requestScope.displayField != 'noDisplay'}"><tr class="layoutField"><th colspan="2"><c:out value="${sessionScope.displayLabel}"/></th></tr></c:if></c:when>
<c:when test="${!f.isDisabled && (requestScope.displayField != 'noDisplay' || !create)}">
  <c:set var="id" value="${f.id.guid}"/><c:set var="type" value="${f.fieldDisplayType.value}"/>
  <c:set var="vals" value="${create ? createDocumentForm.flexFieldsMap[id] : documentData.flexFields[f.name]}"/>
  <tr class="layoutField" id="field_${id}"><th><c:out value="${f.name}"/><c:if test="${f.isRequired}"> *</c:if></th><td>
  <c:choose><c:when test="${!create && empty editDocumentForm}"><c:forEach var="v" items="${vals}" varStatus="i">${i.first ? '' : ', '}<c:choose>
    <c:when test="${type == 'DATE'}"><sf:dateFromLong dateAsLong="${v.time}" applyTimeZone="false"/></c:when>
    <c:when test="${type == 'USER'}"><c:out value="${v.fullName}"/></c:when><c:otherwise><c:out value="${v}"/></c:otherwise></c:choose></c:forEach></c:when>
  <c:when test="${type == 'DROPDOWN' || type == 'MULTISELECT'}"><%@ include file="/common/jsp/custom_field_select.jspf" %></c:when>
  <c:otherwise><c:set var="text"><c:choose><c:when test="${create}">${vals[0]}</c:when><c:when test="${type == 'DATE'}"><sf:dateFromLong dateAsLong="${vals[0].time}" applyTimeZone="false"/></c:when><c:when test="${type == 'USER'}"><c:forEach var="v" items="${vals}" varStatus="i">${i.first ? '' : ','}${v.userKey.guid}</c:forEach></c:when><c:otherwise>${vals[0]}</c:otherwise></c:choose></c:set>
    <input type="text" name="flexFieldValue(${id})" value="<c:out value="${text}"/>">
    <c:if test="${type == 'USER'}"><sf:userPicker formname="${create ? 'createDocumentForm' : 'editDocumentForm'}" elementname="flexFieldValue(${id})" configuration="10"/></c:if></c:otherwise></c:choose></td></tr>
</c:when></c:choose>
