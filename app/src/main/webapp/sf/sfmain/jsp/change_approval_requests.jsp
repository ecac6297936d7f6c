<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- ChangeApprovalRequestsController: the folder's pending changes (changeApprovalItemListPage, numPendingChanges), or
     its own message where the user may not see them (permissionDenied) or the filter is not valid (badSearchFilter). --%>
<h3><bean:message key="change_approval_requests.title" bundle="sfmain"/><c:if test="${not empty numPendingChanges}">: <c:out value="${numPendingChanges}"/></c:if></h3>
<c:if test="${permissionDenied}"><p class="error"><bean:message key="errors.permissionDenied" bundle="sfmain"/></p></c:if>
<c:if test="${badSearchFilter}"><p class="error"><bean:message key="errors.badSearchFilter" bundle="sfmain"/></p></c:if>
<c:if test="${not empty changeApprovalItemListPage}"><div><sf:pageXofY listname="changeApprovalItemList"/> <sf:pageNav listname="changeApprovalItemList" retainParams="true"/></div></c:if>
<table id="changeApprovalRequests" border="1"><c:forEach var="row" items="${changeApprovalItemListPage}"><tr>
  <td><c:out value="${row.title}"/></td><td><c:out value="${row.folderTitle}"/></td><td><c:out value="${row.createdByFullName}"/></td></tr></c:forEach></table>
