<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The second step of a project from a template whose integrated applications ask a per-project prefix or parameters
     (CreateProjectIntegratedAppAction, createProjectIntegratedAppForm: the first step's fields; integratedAppSnippetConfig: per
     application id its perProjectPrefix and snippetParameters): _ia_prefix_<id> and _ia_<id>_param_<name>. --%>
<h1><bean:message key="create_project_integrated_app.pagetitle"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<form method="post" action="${pageContext.request.contextPath}/sfmain/do/createProjectIntegratedApp">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <c:forEach var="n" items="projectName,title,description,templateId"><input type="hidden" name="${n}" value="<c:out value="${createProjectIntegratedAppForm.map[n]}"/>"></c:forEach>
  <c:forEach var="app" items="${integratedAppSnippetConfig}">
    <c:if test="${app.value.perProjectPrefix}"><p><label><bean:message key="create_project_integrated_app.prefix" arg0="${app.key}"/> <input type="text" name="_ia_prefix_${app.key}" value="<c:out value="${param['_ia_prefix_'.concat(app.key)]}"/>"></label></p></c:if>
    <c:forEach var="p" items="${app.value.snippetParameters}"><c:set var="n" value="_ia_${app.key}_param_${p.name}"/><p><label><c:out value="${p.title}"/>
      <c:choose><c:when test="${not empty p.options}"><select name="${n}"><c:forEach var="o" items="${p.options}"><option value="<c:out value="${o.value}"/>"<c:if test="${o.value == (empty param[n] ? p.defaultValue : param[n])}"> selected</c:if>><c:out value="${o.name}"/></option></c:forEach></select></c:when>
      <c:otherwise><input type="text" name="${n}" value="<c:out value="${empty param[n] ? p.defaultValue : param[n]}"/>"></c:otherwise></c:choose></label> <c:out value="${p.description}"/></p></c:forEach>
  </c:forEach>
  <p><button type="submit" name="sfsubmit" value="integratedAppProjectSubmit"><bean:message key="create_project.submit"/></button></p>
</form>
