<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The end of the separator popup (SeparatorPopupAction: messageKey, the id of its session message); back to the
     document fields, which shows that message. --%>
<!DOCTYPE html>
<html><head><title><bean:message key="admin_document.title"/></title></head><body>
<p><a id="separatorResult" href="${pageContext.request.contextPath}/docman/do/adminDocument/${folderPath}?_message=${messageKey}"><bean:message key="admin_document.title"/></a></p>
</body></html>
