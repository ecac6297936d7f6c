<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The custom event handlers (CustomEventHandlerAction): add, and enable, disable, download or delete the chosen. --%>
<%@ include file="nav.jspf" %>
<h1><bean:message key="admin.custom_event_handler.pagetitle"/></h1>
<form method="post" action="${s}/customEventHandler">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table border="1" id="customEventHandlerList">
    <tr><th></th><th><bean:message key="admin.custom_event_handler.name"/></th><th><bean:message key="admin.custom_event_handler.description"/></th>
      <th><bean:message key="admin.custom_event_handler.priority"/></th><th><bean:message key="admin.custom_event_handler.enabled"/></th></tr>
    <c:forEach var="h" items="${customEventHandlerList}"><tr><td><input type="checkbox" name="handlerIds" value="${h.id}"></td>
      <td><c:out value="${h.name}"/></td><td><c:out value="${h.description}"/></td><td>${h.priority}</td><td>${h.enabled}</td></tr></c:forEach>
  </table>
  <p><c:forEach var="b" items="Add,Enable,Disable,Download,Delete"><button type="submit" name="sfsubmit" value="${b}"><bean:message key="admin.custom_event_handler.${b}"/></button> </c:forEach></p>
</form>
