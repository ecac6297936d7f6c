<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- One field of the document field layout (DocumentFieldController, tile attributes fieldName and fieldLabel). --%>
<c:if test="${requestScope.displayField != 'noDisplay'}"><tr class="layoutField"><th colspan="2"><c:out value="${sessionScope.displayLabel}"/></th></tr></c:if>
