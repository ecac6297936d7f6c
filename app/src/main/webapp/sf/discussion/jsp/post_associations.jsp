<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The associations of a post (AssociationsPostController, tile attribute itemId). --%>
<table id="postAssociations" border="1"><c:forEach var="row" items="${associationListPage}"><tr><td><a href="${pageContext.request.contextPath}/go/${row.targetId}"><c:out value="${row.targetTitle}"/></a></td><td><c:out value="${row.forwardDescription}"/></td></tr></c:forEach></table>
<sf:pageXofY listname="associationList"/> <sf:pageNav listname="associationList"/>
