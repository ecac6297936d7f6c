<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The artifacts of the team (ArtifactsTeamController: artifactList). --%>
<table border="1" id="teamArtifacts"><c:forEach var="row" items="${artifactList}"><tr>
  <td><a href="${pageContext.request.contextPath}/go/${row.id}"><c:out value="${row.id}"/></a></td><td><c:out value="${row.title}"/></td></tr></c:forEach></table>
