<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The page the SCM viewer sends a visitor to when it cannot show the source (ViewRepositoryErrorAction); the message is the session's. --%>
<p id="errorCode"><bean:message key="view_repository_error.code"/> <c:out value="${code}"/></p>
