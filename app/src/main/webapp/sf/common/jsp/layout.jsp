<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.jalvinex.sf.client.uiframework.*"
%><%@ include file="/common/jsp/taglibs.jspf"
%><tiles:useAttribute name="bundle" classname="java.lang.String"/><tiles:useAttribute name="title" classname="java.lang.String"/><!DOCTYPE html>
<%-- The page layout of every module: the Velocity fragments of com.jalvinex.sf.client.uiframework around the body tile. --%>
<html>
<head><meta charset="UTF-8"><title><bean:message bundle="${bundle}" key="${title}"/></title>
<script src="${pageContext.request.contextPath}/common/js/jquery.min.js"></script><script src="${pageContext.request.contextPath}/common/js/sf.js"></script></head>
<body>
<%= BodyWrapper.HEADER.getHtml() %>
<%= new MenuBar().getHtml() %>
<%= new ButtonBar().getHtml() %>
<%= ContentWrapper.HEADER.getHtml() %>
<tiles:insert page="/common/jsp/license_banner.jsp" controllerClass="com.jalvinex.sf.client.apps.sfmain.LicenseExpirationController"/>
<sf:sessionMessages/>
<tiles:insert attribute="body" ignore="true"/>
<%= ContentWrapper.FOOTER.getHtml() %>
<%= BodyWrapper.FOOTER.getHtml() %>
</body>
</html>
