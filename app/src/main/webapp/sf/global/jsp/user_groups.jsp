<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The user groups tab (ViewUserGroupsAction). --%>
<%@ include file="user_header.jspf" %>
<table border="1">
  <c:forEach var="row" items="${userGroupDataList}"><tr>
    <td><c:choose><c:when test="${canViewUserGroup}"><a href="${baseUrl}/do/viewGroup?groupId=${row.id}"><c:out value="${row.fullName}"/></a></c:when><c:otherwise><c:out value="${row.fullName}"/></c:otherwise></c:choose></td>
    <td><c:out value="${row.description}"/></td><td><c:out value="${row.membershipType}"/></td></tr></c:forEach>
</table>
