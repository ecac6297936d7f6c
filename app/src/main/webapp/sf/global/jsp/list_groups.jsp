<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The user groups of the site (ListGroupsAdminAction, AllGroupsController: groupDataList; systemCreatedGroup, the groups
     that ViewGroupAction refuses, shown unlinked). --%>
<h1><bean:message key="list_groups.pagetitle"/></h1>
<p><a href="${pageContext.request.contextPath}/global/do/createGroup"><bean:message key="create_group.pagetitle"/></a></p>
<form method="post" action="${pageContext.request.contextPath}/global/do/deleteGroups">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table border="1"><c:forEach var="row" items="${groupDataList}"><tr>
    <td><input type="checkbox" name="_listItem" value="${row.id}"></td>
    <td><c:choose><c:when test="${!empty systemCreatedGroup[row.fullName]}"><c:out value="${row.fullName}"/></c:when><c:otherwise><a href="${pageContext.request.contextPath}/global/do/viewGroup?objid=${row.id}"><c:out value="${row.fullName}"/></a></c:otherwise></c:choose></td>
    <td><c:out value="${row.description}"/></td></tr></c:forEach></table>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.delete"/>"></p>
</form>
