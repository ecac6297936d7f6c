<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The tasks chosen, to confirm before the dependencies are made (AddDependencyAction). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<p><c:out value="${originTitle}"/>: <bean:message key="dependency.${type}s"/></p>
<form action="/sf/taskmgr/do/addDependency/${itemPath.pathString}" method="post" id="addDependencyConfirmForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="type" value="<c:out value="${type}"/>">
  <input type="hidden" name="idSource" value="idBox">
  <c:set var="ids"><c:forEach var="e" items="${idMap}" varStatus="i">${i.index > 0 ? ',' : ''}${e.key}</c:forEach></c:set>
  <input type="hidden" name="associationIdString" value="${ids}">
  <ul><c:forEach var="e" items="${idMap}"><li>${e.key}: <c:out value="${e.value}"/></li></c:forEach></ul>
  <p><button type="submit" name="sfsubmit" value="submitDescription"><bean:message bundle="common" key="button.save"/></button></p>
</form>
