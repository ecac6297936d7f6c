<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The artifacts of a tracker (ListArtifactsAction: trackerData; ArtifactListController: artifactList). --%>
<h1><c:out value="${trackerData.title}"/></h1>
<p><a id="createArtifact" href="${pageContext.request.contextPath}/tracker/do/createArtifact/${trackerData.path.pathString}"><bean:message key="create_artifact.pagetitle"/></a></p>
<table id="artifactList">
  <tr><th><bean:message key="list_artifacts.id"/></th><th><bean:message key="tracker.title"/></th><th><bean:message key="list_artifacts.status"/></th><th><bean:message key="list_artifacts.priority"/></th></tr>
  <c:forEach var="row" items="${artifactList}">
    <tr><td><a href="${pageContext.request.contextPath}/tracker/do/viewArtifact/${trackerData.path.pathString}/${row.id.guid}">${row.id.guid}</a></td>
      <td><c:out value="${row.title}"/></td><td><c:out value="${row.status}"/></td><td>${row.priority}</td>
      <td><a href="${pageContext.request.contextPath}/tracker/do/cloneArtifact/${trackerData.path.pathString}?artifactId=${row.id.guid}"><bean:message key="clone_artifact.link"/></a></td></tr>
  </c:forEach>
</table>
<c:if test="${empty artifactList}"><p><bean:message key="list_artifacts.none"/></p></c:if>
