<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Log level (ConfigureLogLevelAction, DynaActionForm configureLoggingForm): the level of a logging category. --%>
<%@ include file="nav.jspf" %>
<h1><bean:message key="admin.configure_log_level.pagetitle"/></h1>
<form method="post" action="${s}/configureLogLevel">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="admin.configure_log_level.category"/> <input type="text" name="LogCategory" value="<c:out value="${configureLoggingForm.map.LogCategory}"/>"></label></p>
  <p><label><bean:message key="admin.configure_log_level.level"/> <select name="LogLevel">
    <c:forEach var="l" items="INFO,DEBUG"><option value="${l}" <c:if test="${l == configureLoggingForm.map.LogLevel}">selected</c:if>>${l}</option></c:forEach>
  </select></label></p>
  <p><button type="submit" name="sfsubmit" value="submit"><bean:message bundle="common" key="button.update"/></button></p>
</form>
