<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The two descriptors of an integrated application, new (CreateIntegratedApplicationAction) or replacing those of
     PlugAppId (EditIntegratedApplicationAction); "Next" parses and validates them and shows the preview. --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<c:set var="plugAppId" value="${empty PlugAppId ? integratedApplicationForm.map.PlugAppId : PlugAppId}"/>
<form action="/sf/sfmain/do/${empty plugAppId ? 'create' : 'edit'}IntegratedApplication" method="post" enctype="multipart/form-data" id="integratedApplicationForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="PlugAppId" value="${plugAppId}">
  <p><label><bean:message key="integrated_app.application_descriptor"/> <input type="file" name="IntAppFile"></label></p>
  <p><label><bean:message key="integrated_app.deploy_descriptor"/> <input type="file" name="IntDepFile"></label></p>
  <p><button type="submit" name="sfsubmit" value="Next"><bean:message key="integrated_app.next"/></button></p>
</form>
