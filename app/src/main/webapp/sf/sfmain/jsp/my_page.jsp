<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- My page (MyPageAction), which the code leads to /ctf/workspace: the counts it gathers. --%>
<h1><bean:message key="my_page.pagetitle"/></h1>
<p><c:out value="${username}"/></p>
