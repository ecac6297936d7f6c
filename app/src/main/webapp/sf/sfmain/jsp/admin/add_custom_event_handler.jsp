<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Add a custom event handler (AddCustomEventHandlerAction): upload its jar. --%>
<%@ include file="nav.jspf" %>
<h1><bean:message key="admin.add_custom_event_handler.pagetitle"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<form method="post" action="${s}/addCustomEventHandler" enctype="multipart/form-data">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><input type="file" name="eventJarFile"></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="admin.custom_event_handler.Add"/>"></p>
</form>
