<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Create a global role (CreateGlobalRoleAction, CreateSiteWideRoleForm: title, description, requestable, blockRecurse). --%>
<h1><bean:message key="create_global_role.pagetitle"/></h1>
<%-- the errors are BundledActionMessages of the rbac bundle --%>
<c:forEach var="error" items="${requestScope['org.apache.struts.action.ERROR'].get()}"><p><bean:message bundle="rbac" key="${error.key}"/></p></c:forEach>
<html:form action="/createGlobalRole" method="post">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="create_site_wide_role.title"/> <html:text property="title"/></label></p>
  <p><label><bean:message key="create_project.description"/> <html:textarea property="description"/></label></p>
  <p><label><shtml:checkbox property="requestable"/> <bean:message key="create_global_role.requestable"/></label></p>
  <p><label><shtml:checkbox property="blockRecurse"/> <bean:message key="create_site_wide_role.block_recurse"/></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="create_project.submit"/>"></p>
</html:form>
