<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A role (EditRoleAction): its permissions (clusters <cluster>__<resource name>__<resource value>, checked where the role
     has them: the request attribute of each cluster; an integrated application's as pluggable_<permission id>__folder__<plug
     id>), its members and its groups. --%>
<c:set var="r" value="${pageContext.request.contextPath}/rbac/do"/>
<c:set var="pp" value="${projectPath.projectPathString}"/>
<h1><c:out value="${role.title}"/></h1>
<p><c:out value="${role.description}"/> <c:if test="${showEditButton}"><a href="${r}/editRoleInformation/${pp}?roleid=${role.id}"><bean:message key="button.edit"/></a></c:if></p>
<h2><bean:message key="edit_role.permissions"/></h2>
<p><a id="listAllMyPermissions" href="${r}/listAllMyPermissions/${pp}?roleid=${role.id}"><bean:message key="list_all_my_permissions.pagetitle"/></a></p>
<form method="post" action="${r}/editRole/${pp}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="roleid" value="${role.id}"><input type="hidden" name="fgpSettingMaxIndex" value="-1">
  <table border="1">
    <c:forEach var="area" items="tracker,docman,taskmgr,discussion,frs,scm,wiki,news,page"><tr><th>${area}</th>
      <c:forEach var="kind" items="view,participate,delete,admin"><c:set var="cl" value="${area}_${kind}"/>
        <td><label><input type="checkbox" name="_listItem" value="${cl}__wildcard__wildcard"${requestScope[cl].wildcard ? ' checked' : ''}${canEditRole ? '' : ' disabled'}> ${cl}</label></td></c:forEach></tr></c:forEach>
    <%-- the permissions of the project's integrated applications (permissionList: plug id -> [permission id -> name]; checked:
         pluggablePerm) --%>
    <c:forEach var="plug" items="${permissionList}"><tr><th>${plug.key}</th><c:forEach var="perm" items="${plug.value[0]}"><c:set var="cl" value="pluggable_${perm.key}"/>
      <td><label><input type="checkbox" name="_listItem" value="${cl}__folder__${plug.key}"${pluggablePerm[perm.key] ? ' checked' : ''}${canEditRole ? '' : ' disabled'}> <c:out value="${perm.value}"/></label></td></c:forEach></tr></c:forEach>
  </table>
  <h3><bean:message key="edit_role.allDocFolders"/></h3>
  <table border="1"><c:forEach var="row" items="${treeAsList}"><c:set var="fp" value="${row.folder.path.folderPathString}"/><tr>
    <td style="padding-left:${row.level}em"><c:out value="${row.folder.title}"/></td>
    <c:forEach var="cl" items="docman_view,docman_participate,docman_delete,docman_admin">
      <td><label><input type="checkbox" name="_listItem" value="${cl}__folder__${fp}"${requestScope[cl].folder[fp] ? ' checked' : ''}${canEditRole ? '' : ' disabled'}> ${cl}</label></td></c:forEach></tr></c:forEach></table>
  <c:if test="${canEditRole}"><p><button type="submit" name="sfsubmit" value="Edit"><bean:message bundle="common" key="button.save"/></button></p></c:if>
</form>
<h2><bean:message key="edit_role.members"/></h2>
<tiles:insert definition="rbac.roleMembers"/>
<h2><bean:message key="edit_role.groups"/></h2>
<tiles:insert definition="rbac.roleGroups"/>
