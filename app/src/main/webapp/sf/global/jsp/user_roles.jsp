<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The roles tab (ViewUserRolesAction): the direct, inherited or site-wide roles of the user. --%>
<%@ include file="user_header.jspf" %>
<p><c:forEach var="t" items="direct,inherited,site"><a href="${baseUrl}/do/viewUser/${userData.username}?selectedTab=rolesInheritanceTab&amp;roleInheritedType=${t}">${t}</a> </c:forEach></p>
<table border="1">
  <c:forEach var="row" items="${roleListDirect}"><tr><td><c:out value="${row}"/></td></tr></c:forEach>
  <c:forEach var="row" items="${roleListInherited}"><tr><td><c:out value="${row}"/></td></tr></c:forEach>
  <c:forEach var="row" items="${roleListSite}"><tr><td><c:out value="${row}"/></td></tr></c:forEach>
</table>
