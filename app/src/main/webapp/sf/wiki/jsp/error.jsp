<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The message of a request the wiki refuses (CreateWikiPageAction: custom500ErrorMessage). --%>
<p class="error"><c:out value="${custom500ErrorMessage}"/></p>
