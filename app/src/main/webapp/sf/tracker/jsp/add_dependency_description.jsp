<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Popup, step 2: the description of the new dependencies (AddDependencyAction, DependencySubmitItemsCommand: type,
     idMap of the chosen artifacts). --%>
<!DOCTYPE html>
<html><head><title><bean:message key="artifact_dependencies.add"/></title></head><body>
<form method="post" action="${pageContext.request.contextPath}/tracker/do/addDependency/${itemPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="type" value="<c:out value="${type}"/>">
  <c:forEach var="entry" items="${idMap}"><p><input type="hidden" name="dependenciesIds" value="<c:out value="${entry.key}"/>"><c:out value="${entry.key}"/> <c:out value="${entry.value}"/></p></c:forEach>
  <p><label><bean:message key="tracker.description"/> <input type="text" name="forwardDescription"></label></p>
  <p><button type="submit" name="sfsubmit" value="submitDescription"><bean:message bundle="common" key="button.save"/></button>
     <button type="submit" name="sfsubmit" value="submitDescriptionStartAgain"><bean:message key="add_dependency.startAgain"/></button></p>
</form>
</body></html>
