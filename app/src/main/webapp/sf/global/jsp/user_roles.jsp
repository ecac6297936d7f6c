<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The roles tab (ViewUserRolesAction): the direct, inherited or site-wide roles of the user
     (direct and inherited: rows of project id, title, path, hierarchy path and the set of its roles). --%>
<%@ include file="user_header.jspf" %>
<p><c:forEach var="t" items="direct,inherited,site"><a href="${baseUrl}/do/viewUser/${userData.username}?selectedTab=rolesInheritanceTab&amp;roleInheritedType=${t}">${t}</a> </c:forEach></p>
<table border="1">
  <c:forEach var="list" items="${[roleListDirect, roleListInherited]}"><c:forEach var="row" items="${list}"><tr>
    <td><c:out value="${row.get(1)}"/> (<c:out value="${row.get(2)}"/>)</td>
    <td><c:forEach var="role" items="${row.get(4)}"><c:out value="${role.title}"/> </c:forEach></td></tr></c:forEach></c:forEach>
  <c:forEach var="row" items="${roleListSite}"><tr><td><c:out value="${row.title}"/></td><td><c:out value="${row.description}"/></td></tr></c:forEach>
</table>
