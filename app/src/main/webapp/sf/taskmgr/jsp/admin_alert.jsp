<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Overdue task alerts (AdminAlertForm, AdminAlertController). --%>
<p><label><input type="checkbox" name="sendAlerts" value="true" ${adminAlertForm.sendAlerts ? 'checked' : ''}> <bean:message key="admin.alert"/></label>
   <input type="text" name="daysOverdue" value="${adminAlertForm.daysOverdue}"></p>
<p><label><input type="checkbox" name="sendToCreator" value="true" ${adminAlertForm.sendToCreator ? 'checked' : ''}> creator</label>
   <label><input type="checkbox" name="sendToUsers" value="true" ${adminAlertForm.sendToUsers ? 'checked' : ''}> users</label> <input type="text" name="users" value="<c:out value="${adminAlertForm.users}"/>"></p>
