<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project's repositories, their checkout commands and replicas (ListRepositoriesAction), selected for an action (SelectRepositoryAction). --%>
<form action="/sf/scm/do/selectRepository/${folderPath.pathString}" method="post" id="repositoryList">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table border="1">
    <tr><th></th><th><bean:message key="repository.title"/></th><th><bean:message key="repository.path"/></th><th><bean:message key="repository.system"/></th><th><bean:message key="repository.checkout"/></th><th><bean:message key="repository.replicas"/></th></tr>
    <c:forEach var="row" items="${repositoryList}">
      <tr><td><input type="checkbox" name="_listItem" value="${row.id.guid}"></td>
        <td><a href="/sf/scm/do/viewRepository/${row.path.pathString}"><c:out value="${row.title}"/></a></td>
        <td><c:out value="${row.repositoryPath}"/></td><td><c:out value="${row.systemTitle}"/></td>
        <td><c:out value="${checkoutCmd[row.id.guid].defCommand.command}"/></td>
        <td><c:forEach var="e" items="${repoReplicaMap}"><c:if test="${e.key.guid == row.id.guid}"><c:forEach var="r" items="${e.value}"><a href="/sf/scm/do/viewRepositoryReplica/${row.path.pathString}?replicaId=${r.id.guid}"><c:out value="${r.name}"/></a> </c:forEach></c:if></c:forEach></td></tr>
    </c:forEach>
  </table>
  <p><button type="submit" name="sfsubmit" value="ViewCommits"><bean:message key="view_repository.title"/></button>
    <button type="submit" name="sfsubmit" value="ViewSource"><bean:message key="view_repository_source.title"/></button>
    <button type="submit" name="sfsubmit" value="Edit"><bean:message key="edit_repository.title"/></button>
    <button type="submit" name="sfsubmit" value="Delete"><bean:message bundle="common" key="button.delete"/></button></p>
</form>
<tiles:insert definition="sf.monitorDropdown"><tiles:put name="mainFormName" value="repositoryList"/></tiles:insert>
<p><a id="createRepository" href="/sf/scm/do/createRepository/${folderPath.pathString}"><bean:message key="create_repository.title"/></a></p>
