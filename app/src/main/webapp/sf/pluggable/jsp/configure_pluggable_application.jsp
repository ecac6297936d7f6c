<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project's settings of an integrated application: new (ConfigurePluggableApplicationAction) or changed
     (EditIntegratedApplicationAction, isEdit), one field "param_<name>" per configuration parameter. --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<h3>${PlugAppName}</h3>
<form action="/sf/pluggable/do/${isEdit ? 'editIntegratedApplication' : 'configurePluggableApplication'}/${projectPath}" method="post" id="pluggableForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="PlugAppId" value="${PlugAppId}">
  <c:if test="${empty uniquePlugApp}"><p><label><bean:message key="configure_pluggable.prefix"/> <input type="text" name="PlugAppPrefix" value="${PlugAppPrefix}"></label></p></c:if>
  <c:forEach var="p" items="${PlugCompParamDO}">
    <p><label>${p.title} <input type="text" name="param_${p.name}" value="${p.defaultValue}"></label>
      <c:if test="${!p.editable}"><input type="hidden" name="param_${p.name}_hidden" value="${p.defaultValue}"></c:if> ${p.description}</p>
  </c:forEach>
  <p><input type="submit" name="sfsubmit" value="Save"></p>
</form>
