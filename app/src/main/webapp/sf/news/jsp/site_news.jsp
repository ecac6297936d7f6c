<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The latest site news (SiteNewsController: siteNewsList). --%>
<ul id="siteNews"><c:forEach var="n" items="${siteNewsList}"><li><a href="${pageContext.request.contextPath}/go/${n.itemId}"><c:out value="${n.title}"/></a>
  (<c:out value="${n.projectTitle}"/>, <c:out value="${n.createdByFullName}"/>)</li></c:forEach></ul>
