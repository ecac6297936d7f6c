<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The trackers of the project to move between (TrackerNavController: trackerList, createArtfPermission). --%>
<ul id="trackerNav">
  <c:forEach var="t" items="${trackerList}">
    <li><a href="${pageContext.request.contextPath}/tracker/do/listArtifacts/${t.folderPath}"><c:out value="${t.title}"/></a>
      <c:if test="${createArtfPermission[t.id]}"><a href="${pageContext.request.contextPath}/tracker/do/createArtifact/${t.folderPath}">+</a></c:if></li>
  </c:forEach>
</ul>
<tiles:insert definition="tracker.planningFolderNav"/>
