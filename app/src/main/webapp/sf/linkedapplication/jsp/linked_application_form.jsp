<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A linked application of a project (Create/EditLinkedApplicationAction, which set isSSOEditable and store every application as
     iframe) or of the site (Create/EditSiteLinkedApplicationAction, which take the iframe/redirect choice). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<c:set var="app" value="${linkedApplication}"/>
<form action="${requestScope['javax.servlet.forward.request_uri']}<c:if test="${not empty param.id}">?id=${param.id}</c:if>" method="post" enctype="multipart/form-data" id="linkedApplicationForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="version" value="${empty app ? linkedApplicationForm.version : app.version}">
  <p><label><bean:message key="linked_application.title"/> <input type="text" name="title" value="${empty app ? linkedApplicationForm.title : app.title}"></label></p>
  <p><label><bean:message key="linked_application.url"/> <input type="text" name="applicationUrl" size="60" value="${empty app ? linkedApplicationForm.applicationUrl : app.applicationUrl}"></label></p>
  <c:set var="iframe" value="${(empty app ? linkedApplicationForm.applicationType : app.applicationType) == 'iframe'}"/>
  <c:if test="${empty isSSOEditable}"><p><label><input type="radio" name="applicationType" value="iframe"<c:if test="${iframe}"> checked</c:if>> iframe</label>
    <label><input type="radio" name="applicationType" value="redirect"<c:if test="${not iframe}"> checked</c:if>> <bean:message key="linked_application.redirect"/></label></p></c:if>
  <c:if test="${isSSOEditable or isSiteAdmin}"><p><label><input type="checkbox" name="singleSignonEnabled" value="true"<c:if test="${empty app ? linkedApplicationForm.singleSignonEnabled : app.singleSignonEnabled}"> checked</c:if>> <bean:message key="linked_application.sso"/></label></p></c:if>
  <p><label><bean:message key="linked_application.icon"/> <input type="file" name="icon"></label>
    <c:if test="${not empty app}"><label><input type="checkbox" name="removeIcon" value="true"> <bean:message key="linked_application.remove_icon"/></label></c:if></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
