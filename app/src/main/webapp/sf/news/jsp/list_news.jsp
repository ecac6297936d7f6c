<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The site news and the community news. --%>
<h2><bean:message key="list_news.site"/></h2>
<tiles:insert definition="news.siteNews"/>
<h2><bean:message key="list_news.community"/></h2>
<tiles:insert definition="news.communityNews"/>
