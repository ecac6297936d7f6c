<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A permalink (/go/<id>) whose object has no page to show it (GoAction's "failure" forward): the action's message. --%>
<h1><bean:message key="go.failure.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
