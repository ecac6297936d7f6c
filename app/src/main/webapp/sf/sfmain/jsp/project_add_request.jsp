<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- ProjectAddRequestAction: the user (userData, username) asking to join the project. --%>
<c:set var="requestType" value="add"/>
<%@ include file="/sfmain/jsp/membership_request.jspf" %>
