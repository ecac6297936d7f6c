<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Creating or editing a user group (CreateGroupAction, EditGroupAction): the page only; the group is saved through the JSON API. --%>
<h1><c:out value="${groupData.fullName}"/></h1>
<p><c:out value="${groupData.description}"/></p>
