<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The rows of one dependency list (ArtifactDependencyTableController: list, from <listName>Page). --%>
<tiles:importAttribute name="listName"/>
<table>
  <c:forEach var="row" items="${list}">
    <c:set var="other" value="${listName == 'parentList' ? row.originId : row.targetId}"/>
    <tr><td><input type="checkbox" name="_listItem" value="${other.guid}"></td><td>${other.guid}</td>
      <td><c:out value="${listName == 'parentList' ? row.originTitle : row.targetTitle}"/></td><td><c:out value="${row.forwardDescription}"/></td></tr>
  </c:forEach>
</table>
