<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Broadcast message (BroadcastMessageAction, BroadcastMessageForm): set it, or clear it. --%>
<%@ include file="nav.jspf" %>
<h1><bean:message key="admin.broadcast_message.pagetitle"/></h1>
<form method="post" action="${s}/broadcastMessage">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><textarea name="broadcastMessage" rows="4" cols="60"><c:out value="${broadcastMessageForm.broadcastMessage}"/></textarea></p>
  <p><label><input type="checkbox" name="canBeHidden" value="true" <c:if test="${broadcastMessageForm.canBeHidden}">checked</c:if>> <bean:message key="admin.broadcast_message.can_be_hidden"/></label></p>
  <p><button type="submit" name="sfsubmit" value="save"><bean:message bundle="common" key="button.update"/></button>
    <c:if test="${isBroadcastMessageSet == 'true'}"><button type="submit" name="sfsubmit" value="clear"><bean:message key="admin.broadcast_message.clear"/></button></c:if></p>
</form>
