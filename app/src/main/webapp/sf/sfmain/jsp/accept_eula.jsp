<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The licence agreement (AcceptEulaAction): the text of tos.html, accepted by posting sfsubmit. --%>
<h1><bean:message key="accept_eula.title"/></h1>
<div>${eula_text}</div>
<form name="acceptEulaForm" method="post" action="${pageContext.request.contextPath}/sfmain/do/acceptEula">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="submit" name="sfsubmit" value="<bean:message key="accept_eula.accept"/>">
  <a href="${pageContext.request.contextPath}/sfmain/do/logout"><bean:message key="accept_eula.decline"/></a>
</form>
