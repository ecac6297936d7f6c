<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- JoinProjectAction, LeaveProjectAction: the user's request of this kind is already pending. --%>
<h1><bean:message key="join_project.pagetitle"/></h1>
<p><bean:message key="membership.existing_request"/></p>
