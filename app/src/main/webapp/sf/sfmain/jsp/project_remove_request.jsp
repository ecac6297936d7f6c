<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- ProjectRemoveRequestAction: the user (userData, username) asking to leave the project. --%>
<c:set var="requestType" value="remove"/>
<%@ include file="/sfmain/jsp/membership_request.jspf" %>
