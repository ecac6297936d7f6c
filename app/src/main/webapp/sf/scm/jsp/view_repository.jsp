<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A repository, its checkout command and its commits (ViewRepositoryAction, CommitListController). --%>
<h2 id="repositoryTitle"><c:out value="${repositoryData.title}"/></h2>
<table id="repository">
  <tr><th><bean:message key="repository.descriptionLabel"/></th><td><c:out value="${repositoryData.description}"/></td></tr>
  <tr><th><bean:message key="repository.path"/></th><td><c:out value="${repositoryData.repositoryPath}"/></td></tr>
  <tr><th><bean:message key="repository.system"/></th><td><c:out value="${scmSystem.title}"/> (${repositoryData.scmAdapterName})</td></tr>
  <tr><th><c:out value="${checkoutStringMeta}"/></th><td id="checkout"><c:out value="${checkoutString}"/></td></tr>
</table>
<p><a href="/sf/scm/do/editRepository/${folderPath.pathString}"><bean:message key="edit_repository.title"/></a>
  <a href="/sf/scm/do/viewRepositorySource/${folderPath.pathString}"><bean:message key="view_repository_source.title"/></a></p>
<tiles:insert definition="scm.commitList"/>
<tiles:insert definition="sf.monitorButton"/>
