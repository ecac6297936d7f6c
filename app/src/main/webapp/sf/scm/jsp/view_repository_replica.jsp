<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A repository on one of its replica servers (ViewRepositoryReplicaAction). --%>
<h2><c:out value="${repositoryData.title}"/></h2>
<table id="replica">
  <tr><th><bean:message key="repository.replicas"/></th><td><c:out value="${replicaData.title}"/></td></tr>
  <tr><th><bean:message key="replica.hostname"/></th><td><c:out value="${replicaData.hostname}"/></td></tr>
  <tr><th><bean:message key="repository.replicaStatus"/></th><td id="replicaStatus">${repoReplicaStatus}</td></tr>
</table>
<p><a href="/sf/scm/do/viewRepositorySource/${folderPath.pathString}?replicaId=${replicaId}"><bean:message key="view_repository_source.title"/></a></p>
