<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The tools a project shows (ConfigureProjectToolsAction, ConfigureProjectToolsForm: the ProjectToolbar preference). --%>
<h1><bean:message key="configure_project_tools.pagetitle"/></h1>
<shtml:messages id="message"><p><c:out value="${message}"/></p></shtml:messages>
<html:form action="/configureProjectTools" method="post">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="selectedTab" value="tools">
  <c:forEach var="tool" items="trackers,documents,tasks,SCM,discussions,reports,FRS,wiki,buildAndTest">
    <p><label><input type="checkbox" name="${tool}" value="true"<c:if test="${configureProjectToolsForm[tool]}"> checked</c:if>> <bean:message key="configure_project_tools.${tool}"/></label></p>
  </c:forEach>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="edit_project.submit"/>"></p>
</html:form>
