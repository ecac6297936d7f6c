<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Add association, first step (AddAssociationAction, AddAssociationForm): the ids of the objects to associate with
     "originId", typed or chosen among the recently viewed ones. --%>
<c:set var="s" value="${pageContext.request.contextPath}/sfmain/do"/>
<h1><bean:message key="add.association.title"/>: <c:out value="${originTitle}"/> (<c:out value="${originId}"/>)</h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<form method="post" action="${s}/addAssociation?objid=<c:out value="${originId}"/>">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><input type="radio" name="idSource" value="idBox" checked> <bean:message key="admin.association.ids"/>
    <input type="text" name="associationIdString" size="40"></label></p>
  <p><label><input type="radio" name="idSource" value="recentlyViewedBox"> <bean:message key="admin.association.recent"/></label></p>
  <ul><c:forEach var="r" items="${recentObjectList}"><li><label><input type="checkbox" name="recentlyViewedIds" value="<c:out value="${r.id}"/>">
    <c:out value="${r.id}"/> <c:out value="${r.title}"/></label></li></c:forEach></ul>
  <p><button type="submit" name="sfsubmit" value="submitItems"><bean:message key="admin.association.next"/></button></p>
</form>
