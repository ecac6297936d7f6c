<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- One field of the artifact (ArtifactFieldController: the request's displayField, displayLabel, fieldDO; "noDisplay" hides it): a separator's
     label, a built-in field's value, or a custom field's input, the form's flexFieldValue(<field id>) or flexFields(<field id>) (FlexFieldRendererCommand), filled
     from flexfieldsMap (values by field id); a USER field's ids go in a hidden input, its users' names (userIdToFullNameMap of the create
     page, selectedUserDetails of the artifact's page) beside its picker, as the assignee's; the artifact's page (fromViewAction) also
     shows the custom fields hidden on create. --%>
<c:set var="f" value="${requestScope.fieldDO}"/>
<c:choose><c:when test="${not empty f.memberName && !f.isDisabled && (requestScope.displayField != 'noDisplay' || fromViewAction == 'true')}">
  <c:set var="id" value="${f.id.guid}"/><c:set var="type" value="${f.fieldDisplayType.value}"/><c:set var="vals" value="${flexfieldsMap[id]}"/>
  <p class="field" id="field_${id}"><label><c:out value="${f.name}"/><c:if test="${f.isRequired}"> *</c:if>
  <c:choose><c:when test="${type == 'DROPDOWN' || type == 'MULTISELECT'}"><%@ include file="/common/jsp/custom_field_select.jspf" %></c:when>
  <c:otherwise><c:if test="${type == 'USER'}"><c:set var="names"><c:forTokens var="u" items="${vals[0]}" delims="," varStatus="i">${i.first ? '' : ', '}${userIdToFullNameMap[u]}<c:forEach var="r" items="${selectedUserDetails[f.name]}">${r.id.guid == u ? r.fullName : ''}</c:forEach></c:forTokens></c:set>
    <input type="text" name="_FullName_flexFieldValue(${id})" readonly value="<c:out value="${names}"/>"></c:if>
    <input type="${type == 'USER' ? 'hidden' : 'text'}" name="flexFieldValue(${id})" value="<c:out value="${vals[0]}"/>">
    <c:if test="${type == 'USER'}"><sf:userPicker formname="artifactForm" elementname="flexFieldValue(${id})" configuration="10"/></c:if></c:otherwise></c:choose></label></p>
</c:when><c:when test="${empty f && requestScope.displayField.endsWith('Separator')}"><p class="${requestScope.displayField}"><strong><c:out value="${requestScope.displayLabel}"/></strong></p>
</c:when><c:when test="${not empty requestScope.displayField && requestScope.displayField != 'noDisplay'}"><p class="field" id="field_${requestScope.displayField}"><c:out value="${requestScope.displayLabel}"/>: <c:out value="${artifactDO[requestScope.displayField]}"/></p></c:when></c:choose>
