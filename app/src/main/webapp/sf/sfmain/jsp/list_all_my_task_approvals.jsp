<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- ListAllMyTaskApprovalsAction: the list MyTaskApprovalsList, each row's title,projectTitle,createdByFullName, the title
     linking to the task; filtered by projectTitleList and filterMemberList; approved or rejected by
     HandleChangeApprovalRequestsAction. --%>
<c:set var="rows" value="${MyTaskApprovalsListPage}"/><c:set var="list" value="MyTaskApprovalsList"/><c:set var="columns" value="title,projectTitle,createdByFullName"/>
<h1><bean:message key="my_lists.task_approvals"/></h1>
<c:set var="filters" value="string!!projectTitle:projectTitleList:projectTitleList:sfmain:Project.title,string!!createdByUsername:filterMemberList::global:view_request.requestedBy:username:fullName"/>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<%@ include file="/sfmain/jsp/my_filter.jspf" %>
<c:if test="${not empty rows}"><div><sf:pageXofY listname="${list}"/> <sf:pageNav listname="${list}"/></div></c:if>
<form method="post" action="${pageContext.request.contextPath}/sfmain/do/handleChangeApprovalRequests">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="_submitterURL" value="/sfmain/do/viewAllMyTaskApprovals">
  <table border="1"><c:if test="${not empty rows}"><tr><th></th><th><bean:message bundle="taskmgr" key="Task.title"/> <sf:sort listname="${list}" name="title"/></th>
    <th><bean:message key="Project.title"/> <sf:sort listname="${list}" name="projectTitle"/></th><th><bean:message bundle="global" key="view_request.requestedBy"/> <sf:sort listname="${list}" name="createdByFullName"/></th></tr></c:if>
    <c:forEach var="row" items="${rows}"><tr><td><input type="checkbox" name="_listItem" value="<c:out value="${row.id.guid}"/>"></td>
    <c:forEach var="column" items="${columns}"><td><c:choose><c:when test="${column == 'title'}"><a href="${pageContext.request.contextPath}/go/<c:out value="${row.itemId}"/>"><c:out value="${row.title}"/></a></c:when><c:otherwise><c:out value="${row[column]}"/></c:otherwise></c:choose></td></c:forEach></tr></c:forEach></table>
  <p><button type="submit" name="sfsubmit" value="approve"><bean:message key="pending_requests.approve"/></button>
    <button type="submit" name="sfsubmit" value="reject"><bean:message key="pending_requests.reject"/></button></p>
</form>
