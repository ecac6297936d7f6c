<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The permissions of a role (ListAllMyPermissionsAction): the clusters it holds (the request attribute of each cluster:
     wildcard, or a resource name and its values), and those of the project's integrated applications (pluggablePerm). --%>
<h1><c:out value="${role.title}"/></h1>
<p><c:out value="${role.description}"/></p>
<c:if test="${not empty createdInProject}"><p><bean:message key="list_all_my_permissions.createdInProject" arg0="${createdInProject}"/></p></c:if>
<h2><bean:message key="edit_role.permissions"/></h2>
<table border="1" id="permissions">
  <c:forEach var="area" items="tracker,docman,taskmgr,discussion,frs,scm,wiki,news,page"><tr><th>${area}</th>
    <c:forEach var="kind" items="view,participate,delete,admin"><c:set var="cl" value="${area}_${kind}"/><td>
      <c:forEach var="res" items="${requestScope[cl]}">${cl}<c:if test="${res.key != 'wildcard'}">: <c:forEach var="v" items="${res.value}"><c:out value="${v.key}"/> </c:forEach></c:if></c:forEach></td></c:forEach></tr></c:forEach>
  <c:forEach var="plug" items="${permissionList}"><tr><th>${plug.key}</th><c:forEach var="perm" items="${plug.value[0]}"><c:if test="${pluggablePerm[perm.key]}">
    <td><c:out value="${perm.value}"/></td></c:if></c:forEach></tr></c:forEach>
</table>
