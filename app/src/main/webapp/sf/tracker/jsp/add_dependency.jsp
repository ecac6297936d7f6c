<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Popup, step 1: the artifacts to link as parents or children of this one (AddDependencyAction, AddDependencyForm:
     type, idSource "entry" with dependencyIdString or "select" with dependenciesIds from recentObjectList). --%>
<!DOCTYPE html>
<html><head><title><bean:message key="artifact_dependencies.add"/></title></head><body>
<h1><c:out value="${originId.guid}"/>: <c:out value="${originTitle}"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<form method="post" action="${pageContext.request.contextPath}/tracker/do/addDependency/${itemPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="type" value="<c:out value="${type}"/>">
  <p><label><input type="radio" name="idSource" value="entry" checked> <bean:message key="add_dependency.ids"/></label>
     <input type="text" name="dependencyIdString"></p>
  <c:forEach var="recent" items="${recentObjectList}">
    <p><label><input type="checkbox" name="dependenciesIds" value="${recent.id.guid}"> <c:out value="${recent.id.guid}"/> <c:out value="${recent.title}"/></label></p>
  </c:forEach>
  <p><button type="submit" name="sfsubmit" value="submitItems"><bean:message key="clone_tracker.next"/></button></p>
</form>
</body></html>
