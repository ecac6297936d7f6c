<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Custom event handlers (CustomEventHandlersAction): the link to the list and the refresh of the handler cache. --%>
<%@ include file="nav.jspf" %>
<h1><bean:message key="admin.custom_event_handlers.pagetitle"/></h1>
<p><a href="${s}/customEventHandler"><bean:message key="admin.custom_event_handler.pagetitle"/></a> |
  <a href="${s}/customEventHandlers?refresh=true"><bean:message key="admin.custom_event_handlers.refresh"/></a></p>
