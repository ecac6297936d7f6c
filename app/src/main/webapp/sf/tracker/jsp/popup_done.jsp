<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Popup, the end (SaveFilterAction, DeleteFilterAction: parentURL, the page the opener goes to). --%>
<!DOCTYPE html>
<html><head><title><bean:message key="list_artifacts.pagetitle"/></title></head><body>
<p><a id="parentURL" href="<c:out value="${parentURL}"/>"><bean:message key="list_artifacts.pagetitle"/></a></p>
</body></html>
