<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A site linked application of the redirect type (ViewSiteLinkedApplicationAction): the browser goes on to returnUrl. --%>
<html><body onload="document.forms[0].submit()">
<form action="${returnUrl}" method="get"><c:forEach var="f" items="${hiddenFields}"><input type="hidden" name="${f.key}" value="${f.value}"></c:forEach>
<noscript><input type="submit" value="${linkedApplicationData.title}"></noscript></form></body></html>
