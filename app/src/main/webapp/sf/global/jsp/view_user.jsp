<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A user's page for a visitor who may not see the tabs (ViewUserAction). --%>
<%@ include file="user_header.jspf" %>
