<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The transitions from one status (EditTransitionAction, EditTransitionForm: fromVal, fromValueName, transitionMap,
     statusFieldValues, roleList, allUsersWithPermissionName): the roles that may make each one, or none ("none"); add a
     transition to another status. --%>
<h1><bean:message key="edit_transition.pagetitle"/>: <c:out value="${fromValueName}"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<form method="post" action="${pageContext.request.contextPath}/tracker/do/editTransition/${folderPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="fromVal" value="<c:out value="${fromVal}"/>">
  <table id="transitions">
    <c:forEach var="to" items="${transitionMap}">
      <c:set var="toId" value="${to.key.getClass().simpleName == 'String' ? to.key : to.key.guid}"/>
      <c:set var="chosen" value="${editTransitionForm.getRoles(toId)}"/>
      <tr><td><c:out value="${to.value}"/></td>
        <td><select name="rolesOrNone(${toId})">
          <option value=""<c:if test="${editTransitionForm.getRolesOrNone(toId) != 'none'}"> selected</c:if>><bean:message key="edit_transition.roles"/></option>
          <option value="none"<c:if test="${editTransitionForm.getRolesOrNone(toId) == 'none'}"> selected</c:if>><bean:message key="transition.role.none"/></option></select></td>
        <td><select name="roles(${toId})" multiple>
          <option value="*1"<c:forEach var="r" items="${chosen}"><c:if test="${r == '*1'}"> selected</c:if></c:forEach>><c:out value="${allUsersWithPermissionName}"/></option>
          <c:forEach var="role" items="${roleList}"><option value="${role.id.guid}"<c:forEach var="r" items="${chosen}"><c:if test="${r == role.id.guid}"> selected</c:if></c:forEach>><c:out value="${role.title}"/></option></c:forEach>
        </select></td></tr>
    </c:forEach>
  </table>
  <c:if test="${not empty statusFieldValues}">
  <p><select name="newToValue"><c:forEach var="v" items="${statusFieldValues}"><option value="${v.value}"><c:out value="${v.display}"/></option></c:forEach></select>
     <button type="submit" name="sfsubmit" value="add"><bean:message key="edit_transition.add"/></button></p>
  </c:if>
  <p><button type="submit" name="sfsubmit" value="save"><bean:message bundle="common" key="button.save"/></button>
     <button type="submit" name="sfsubmit" value="cancel"><bean:message bundle="common" key="button.cancel"/></button></p>
</form>
