<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Add association: some chosen objects are associated already ("conflictMap"); go on with all of "idMap". --%>
<c:set var="s" value="${pageContext.request.contextPath}/sfmain/do"/>
<h1><bean:message key="add.association.title"/>: <c:out value="${originTitle}"/></h1>
<p><bean:message key="admin.association.conflicts"/></p>
<ul id="conflicts"><c:forEach var="e" items="${conflictMap}"><li><c:out value="${e.key}"/> <c:out value="${e.value}"/></li></c:forEach></ul>
<form method="post" action="${s}/addAssociation?objid=<c:out value="${originId}"/>">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <c:forEach var="e" items="${idMap}"><input type="hidden" name="associationIds" value="<c:out value="${e.key}"/>"></c:forEach>
  <p><button type="submit" name="sfsubmit" value="submitItemsConfirmed"><bean:message key="admin.association.next"/></button></p>
</form>
