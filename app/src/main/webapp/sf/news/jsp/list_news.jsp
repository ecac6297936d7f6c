<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The site news and the community news; from a project, a new news post of it. --%>
<c:if test="${not empty projectPath}"><p><a id="createNewsPost" href="${pageContext.request.contextPath}/news/do/createNewsPost/${projectPath.projectPathString}"><bean:message key="create_news.pagetitle"/></a></p></c:if>
<h2><bean:message key="list_news.site"/></h2>
<tiles:insert definition="news.siteNews"/>
<h2><bean:message key="list_news.community"/></h2>
<tiles:insert definition="news.communityNews"/>
