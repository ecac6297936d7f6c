<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The home page (HomeAction): the widget "home", rendered from sfmain/home.vm or sfmain/hosted_home.vm; where My Page
     (MyPageAction, /ctf/workspace) ends, so a signed-in user's own lists, which MyPageAction gathers, are linked here. --%>
${home}
<c:if test="${isLoggedIn}"><c:set var="s" value="${pageContext.request.contextPath}/sfmain/do"/>
<h2><bean:message key="my_page.pagetitle"/></h2>
<ul id="myLists">
  <li><a id="viewAllMyArtifacts" href="${s}/viewAllMyArtifacts"><bean:message key="my_lists.artifacts"/></a></li>
  <li><a id="viewAllMyTasks" href="${s}/viewAllMyTasks"><bean:message key="my_lists.tasks"/></a></li>
  <li><a id="viewMyOutstandingReviews" href="${s}/viewMyOutstandingReviews"><bean:message key="my_lists.outstanding_reviews"/></a></li>
  <li><a id="viewAllMyCreatedArtifacts" href="${s}/viewAllMyCreatedArtifacts"><bean:message key="my_lists.created_artifacts"/></a></li>
  <li><a id="viewAllMyCreatedTasks" href="${s}/viewAllMyCreatedTasks"><bean:message key="my_lists.created_tasks"/></a></li>
  <li><a id="viewAllMyCreatedDocumentReview" href="${s}/viewAllMyCreatedDocumentReview"><bean:message key="my_lists.created_reviews"/></a></li>
  <li><a id="listAllMyPostApprovals" href="${s}/listAllMyPostApprovals"><bean:message key="my_lists.post_approvals"/></a></li>
  <li><a id="viewAllMyTaskApprovals" href="${s}/viewAllMyTaskApprovals"><bean:message key="my_lists.task_approvals"/></a></li>
  <li><a id="viewAllMyProjectMembershipAddRequest" href="${s}/viewAllMyProjectMembershipAddRequest"><bean:message key="my_lists.add_requests"/></a></li>
  <li><a id="viewAllMyProjectMembershipRemoveRequest" href="${s}/viewAllMyProjectMembershipRemoveRequest"><bean:message key="my_lists.remove_requests"/></a></li>
  <li><a id="viewAllMyRoleRequestsForApproval" href="${s}/viewAllMyRoleRequestsForApproval"><bean:message key="my_lists.role_requests"/></a></li>
</ul></c:if>
<p><a id="listProjects" href="${pageContext.request.contextPath}/sfmain/do/listProjects"><bean:message key="list_projects.pagetitle"/></a></p>
<tiles:insert page="/sfmain/jsp/most_active_projects.jsp" controllerClass="com.jalvinex.sf.client.apps.sfmain.MostActiveProjectsController"/>
