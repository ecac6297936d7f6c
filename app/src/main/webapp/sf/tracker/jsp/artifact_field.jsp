<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- One built-in field of the artifact (ArtifactFieldController: displayField, displayLabel; "noDisplay" hides it). --%>
<c:if test="${not empty displayField && displayField != 'noDisplay'}"><p class="field" id="field_${displayField}"><c:out value="${displayLabel}"/>: <c:out value="${artifactDO[displayField]}"/></p></c:if>
