<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The linked applications of a project (ListLinkedApplicationsAction) or of the site, whose path is "projects"
     (SelectSiteLinkedApplicationsAction). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<c:set var="site" value="${projectPath.projectPathString == 'projects'}"/>
<form action="/sf/linkedapplication/do/${site ? 'selectSiteLinkedApplications' : 'selectLinkedApplications'}/${projectPath}" method="post" id="selectLinkedApplications">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="_submitterURL" value="/linkedapplication/do/${site ? 'selectSiteLinkedApplications' : 'listLinkedApplications'}/${projectPath}">
  <tiles:insert definition="linkedapplication.linkedApplicationList"/>
  <p><button type="submit" name="sfsubmit" value="edit"><bean:message key="edit_linked_application.title"/></button>
    <button type="submit" name="sfsubmit" value="delete"><bean:message bundle="common" key="button.delete"/></button></p>
</form>
<p><a href="/sf/linkedapplication/do/${site ? 'createSiteLinkedApplication' : 'createLinkedApplication'}/${projectPath}"><bean:message key="create_linked_application.title"/></a>
  <c:if test="${not site}"> | <a href="/sf/linkedapplication/do/reorderLinkedApplications/${projectPath}"><bean:message key="reorder_linked_applications.title"/></a></c:if></p>
