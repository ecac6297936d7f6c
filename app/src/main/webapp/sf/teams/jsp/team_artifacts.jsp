<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %><%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%-- The artifacts of the team (ArtifactsTeamController: artifactList, in the columns selectedColumns, labelled by
     allColumnsMap). --%>
<table border="1" id="teamArtifacts"><tr><c:forEach var="col" items="${selectedColumns}"><th><%@ include file="/tracker/jsp/artifact_column_label.jspf" %></th></c:forEach></tr>
<c:forEach var="row" items="${artifactList}"><tr>
  <c:forEach var="col" items="${selectedColumns}"><td><%@ include file="/tracker/jsp/artifact_column_value.jspf" %></td></c:forEach></tr></c:forEach></table>
