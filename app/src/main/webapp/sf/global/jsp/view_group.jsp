<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A user group and its members (ViewGroupAction, AllGroupMembersController), with the add, remove and delete forms. --%>
<c:set var="g" value="${pageContext.request.contextPath}/global/do"/>
<h1><c:out value="${groupData.fullName}"/></h1>
<p><c:out value="${groupData.description}"/> <a href="${g}/editGroup?objid=${groupData.id}"><bean:message key="edit_group.pagetitle"/></a></p>
<form method="post" action="${g}/removeUsersFromGroup/${groupData.fullName}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="groupId" value="${groupData.id}">
  <table border="1"><c:forEach var="row" items="${groupMemberList}"><tr>
    <td><input type="checkbox" name="_listItem" value="${row.id}"></td>
    <td><a href="${g}/viewUser/${row.username}"><c:out value="${row.fullName}"/></a></td>
    <td><c:out value="${row.username}"/></td><td><c:out value="${row.email}"/></td></tr></c:forEach></table>
  <p><button type="submit" name="sfsubmit" value="Remove"><bean:message key="view_group.remove"/></button></p>
</form>
<form method="post" action="${g}/addUsersToGroup/${groupData.fullName}" id="addUsersToGroupForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="groupId" value="${groupData.id}">
  <p><label><bean:message key="view_group.add"/> <input type="text" name="groupMembers"></label>
    <sf:userPicker formname="addUsersToGroupForm" elementname="groupMembers" configuration="130"/>
    <input type="submit" name="sfsubmit" value="<bean:message key="view_group.add"/>"></p>
</form>
<form method="post" action="${g}/deleteGroups">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="_listItem" value="${groupData.id}">
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.delete"/>"></p>
</form>
