<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Permission denied; a visitor who is not logged in gets the login form, which returns to the page asked for. --%>
<tiles:insert page="/common/jsp/layout.jsp" flush="false">
  <tiles:put name="bundle" value="common"/>
  <tiles:put name="title" value="error.permission-denied.title"/>
  <tiles:put name="body" type="string"><h1><bean:message bundle="common" key="error.permission-denied.title"/></h1>
    <p><bean:message bundle="common" key="error.permission-denied.message"/></p>
    <c:if test="${!isLoggedIn}"><jsp:include page="/common/jsp/login_form.jsp"/></c:if></tiles:put>
</tiles:insert>
