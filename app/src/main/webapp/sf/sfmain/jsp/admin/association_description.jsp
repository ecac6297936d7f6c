<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Add association, last step: the description of the associations with the objects of "idMap". --%>
<c:set var="s" value="${pageContext.request.contextPath}/sfmain/do"/>
<h1><bean:message key="add.association.title"/>: <c:out value="${originTitle}"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<form method="post" action="${s}/addAssociation?objid=<c:out value="${originId}"/>">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <ul id="associationTargets"><c:forEach var="e" items="${idMap}"><li><input type="hidden" name="associationIds" value="<c:out value="${e.key}"/>">
    <c:out value="${e.key}"/> <c:out value="${e.value}"/></li></c:forEach></ul>
  <p><label><bean:message key="admin.association.description"/> <input type="text" name="description" size="60"></label></p>
  <p><button type="submit" name="sfsubmit" value="submitDescription"><bean:message key="admin.association.finish"/></button>
    <button type="submit" name="sfsubmit" value="submitDescriptionStartAgain"><bean:message key="admin.association.again"/></button></p>
</form>
