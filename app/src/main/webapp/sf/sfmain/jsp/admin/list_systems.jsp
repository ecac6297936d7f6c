<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- External systems (ListSystemsAction): the SCM integrations and their replicas; edit, delete or synchronize the one
     chosen through selectSystems; the site-wide linked applications where integration_swla is set. --%>
<c:set var="s" value="${pageContext.request.contextPath}/sfmain/do"/>
<h1><bean:message key="admin.list_systems.pagetitle"/></h1>
<p><a href="${s}/createSystem"><bean:message key="admin.list_systems.create"/></a>
  <c:if test="${integration_swla}">| <a id="siteLinkedApplications" href="${pageContext.request.contextPath}/linkedapplication/do/selectSiteLinkedApplications/projects"><bean:message bundle="linkedapplication" key="list_linked_applications.title"/></a></c:if></p>
<form method="post" action="${s}/selectSystems">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table border="1" id="systems"><c:forEach var="x" items="${integratedSystemsList}"><tr>
    <td><input type="radio" name="_listItem" value="${x.id}"></td><td><c:out value="${x.title}"/></td><td><c:out value="${x.description}"/></td>
    <td><c:out value="${x.adapterName}"/></td>
    <td><c:forEach var="r" items="${replicaServersMap[x.id]}"><a href="${s}/editReplica?replicaId=${r.data.id}"><c:out value="${r.data.name}"/></a> </c:forEach></td></tr></c:forEach></table>
  <p><button type="submit" name="sfsubmit" value="edit"><bean:message key="admin.list_systems.edit"/></button>
    <c:if test="${integration_delete}"><button type="submit" name="sfsubmit" value="delete"><bean:message bundle="common" key="button.delete"/></button></c:if>
    <button type="submit" name="sfsubmit" value="sync"><bean:message key="admin.list_systems.sync"/></button></p>
</form>
<%-- The SCM requests of the tab ListSystemsAction reads (selectedTab), approved or rejected by the scm module's
     handle*Requests actions, which lead back here; a repository or replica request also on its own page (global). --%>
<c:set var="scm" value="${pageContext.request.contextPath}/scm/do"/>
<p id="requestTabs"><a href="${s}/listSystems?selectedTab=integrationRequests"><bean:message key="admin.list_systems.repositoryRequests"/></a>
  | <a href="${s}/listSystems?selectedTab=replicaRequests"><bean:message key="admin.list_systems.replicaRequests"/></a>
  | <a href="${s}/listSystems?selectedTab=scmAccessRequests"><bean:message key="admin.list_systems.accessRequests"/></a></p>
<c:forTokens var="list" items="scmRequestsList,scmReplicaRequestsList,scmAccessRequestsList,scmSystemRequestsList" delims=",">
  <c:if test="${requestScope[list] != null}">
    <c:set var="repo" value="${list == 'scmRequestsList' || list == 'scmReplicaRequestsList'}"/>
    <form method="post" action="${scm}/${list == 'scmRequestsList' ? 'handleRepositoryRequests' : list == 'scmReplicaRequestsList'
        ? 'handleReplicaRequests' : list == 'scmAccessRequestsList' ? 'handleRepositoryAccessRequests' : 'handleSystemRequests'}">
      <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
      <h2><bean:message key="admin.list_systems.${list}"/></h2>
      <table border="1" id="${list}"><c:forEach var="r" items="${requestScope[list]}"><tr>
        <td><input type="checkbox" name="${repo ? 'selectedObjects' : '_listItem'}" value="${r.id}"></td>
        <td><c:out value="${r.systemTitle}"/></td>
        <c:choose><c:when test="${list == 'scmRequestsList'}"><td><c:out value="${r.projectTitle}"/></td><td><a href="${pageContext.request.contextPath}/global/do/viewRepositoryRequest/${r.id}"><c:out value="${r.name}"/></a></td><td><c:out value="${r.createdByUsername}"/></td></c:when>
          <c:when test="${list == 'scmReplicaRequestsList'}"><td><a href="${pageContext.request.contextPath}/global/do/viewReplicaRequest/${r.id}"><c:out value="${r.name}"/></a></td><td><c:out value="${r.host}"/></td><td><c:out value="${r.createdByUsername}"/></td></c:when>
          <c:when test="${list == 'scmAccessRequestsList'}"><td><c:out value="${r.repositoryTitle}"/></td><td><c:out value="${r.grantList}"/></td><td><c:out value="${r.revokeList}"/></td><td><c:out value="${r.userList}"/></td></c:when>
          <c:otherwise><td><c:out value="${r.systemAction}"/></td><td><c:out value="${r.username}"/></td><td><c:out value="${r.repositoryList}"/></td></c:otherwise></c:choose>
      </tr></c:forEach></table>
      <p><button type="submit" name="sfsubmit" value="Approve"><bean:message key="admin.list_systems.approve"/></button>
        <button type="submit" name="sfsubmit" value="Reject"><bean:message key="admin.list_systems.reject"/></button></p>
    </form>
  </c:if>
</c:forTokens>
