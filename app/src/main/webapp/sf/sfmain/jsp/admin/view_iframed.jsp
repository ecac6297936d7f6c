<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project's build and test tool in a frame (ViewIframedAction): "iframeUrl". --%>
<iframe id="iframed" src="<c:out value="${iframeUrl}"/>" width="100%" height="600"></iframe>
