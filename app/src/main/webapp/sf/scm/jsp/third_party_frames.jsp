<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The SCM viewer's page, which the system opens in a window of its own (ViewRepositorySourceAction). --%>
<p><a id="viewerLink" href="<c:out value="${frameContentUrl}"/>" target="_blank"><bean:message key="view_repository_source.title"/></a></p>
