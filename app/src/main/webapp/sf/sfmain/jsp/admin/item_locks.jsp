<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Item locks (ItemLockManagerAction): the locks held; lock or unlock an artifact, or clear all. --%>
<h1><bean:message key="admin.item_locks.pagetitle"/></h1>
<table border="1" id="itemLocks"><c:forEach var="l" items="${itemLockList}"><tr><td><c:out value="${l.transactionKey}"/></td></tr></c:forEach></table>
<form method="post" action="${pageContext.request.contextPath}/sfmain/do/itemLockManager">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="admin.item_locks.artifact"/> <input type="text" name="itemKey"></label>
    <button type="submit" name="sfsubmit" value="add"><bean:message key="admin.item_locks.add"/></button>
    <button type="submit" name="sfsubmit" value="del"><bean:message key="admin.item_locks.del"/></button>
    <button type="submit" name="sfsubmit" value="clear"><bean:message key="admin.item_locks.clear"/></button></p>
</form>
