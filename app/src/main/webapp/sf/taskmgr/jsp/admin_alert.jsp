<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Overdue task alerts (AdminAlertForm, AdminAlertController: userList, the users alerted). --%>
<p><label><input type="checkbox" name="sendAlerts" value="true" ${adminAlertForm.sendAlerts ? 'checked' : ''}> <bean:message key="admin.alert"/></label>
   <input type="text" name="daysOverdue" value="${adminAlertForm.daysOverdue}"></p>
<p><label><input type="checkbox" name="sendToCreator" value="true" ${adminAlertForm.sendToCreator ? 'checked' : ''}> creator</label>
   <label><input type="checkbox" name="sendToUsers" value="true" ${adminAlertForm.sendToUsers ? 'checked' : ''}> users</label> <c:set var="alertUsers"><c:forEach var="u" items="${userList}" varStatus="i">${i.first ? '' : ','}${u.id}</c:forEach></c:set>
   <input type="text" name="users" value="<c:out value="${empty adminAlertForm.users ? alertUsers : adminAlertForm.users}"/>">
   <sf:userPicker formname="adminForm" elementname="users" configuration="10"/>
   <span id="alertUsers"><c:forEach var="u" items="${userList}" varStatus="i">${i.first ? '' : ', '}<c:out value="${u.fullName}"/></c:forEach></span></p>
