<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Add association, done: the count of associations made is the session message. --%>
<h1><bean:message key="add.association.title"/>: <c:out value="${originTitle}"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<p><a href="${pageContext.request.contextPath}/sfmain/do/addAssociation?objid=<c:out value="${originId}"/>"><bean:message key="admin.association.again"/></a></p>
