<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The first choice of the site mode (SetSiteModeAction, SetSiteModeForm). --%>
<h1><bean:message key="set_site_mode.pagetitle"/></h1>
<html:form action="/setSiteMode" method="post" styleId="setSiteModeForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><input type="radio" name="siteMode" value="ALM" ${setSiteModeForm.siteMode == 'ALM' ? 'checked' : ''}> <bean:message key="set_site_mode.ALM"/></label></p>
  <p><label><input type="radio" name="siteMode" value="SCM" ${setSiteModeForm.siteMode == 'SCM' ? 'checked' : ''}> <bean:message key="set_site_mode.SCM"/></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</html:form>
