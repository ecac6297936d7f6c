<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Overdue task alerts (AdminAlertForm; AdminAlertController: the stored settings in adminAlertFormState, userList, the users alerted). --%>
<c:set var="a" value="${empty adminAlertFormState ? adminAlertForm : adminAlertFormState}"/>
<p><label><input type="checkbox" name="sendAlerts" value="true" ${a.sendAlerts ? 'checked' : ''}> <bean:message key="admin.alert"/></label>
   <label><bean:message key="admin.alert.days_overdue"/> <input type="text" name="daysOverdue" value="${a.daysOverdue}"></label></p>
<p><label><input type="checkbox" name="sendToCreator" value="true" ${a.sendToCreator ? 'checked' : ''}> <bean:message key="admin.alert.send_to_creator"/></label>
   <label><input type="checkbox" name="sendToUsers" value="true" ${a.sendToUsers ? 'checked' : ''}> <bean:message key="admin.alert.send_to_users"/></label> <c:set var="alertUsers"><c:forEach var="u" items="${userList}" varStatus="i">${i.first ? '' : ','}${u.id}</c:forEach></c:set>
   <input type="text" name="users" value="<c:out value="${empty a.users ? alertUsers : a.users}"/>">
   <sf:userPicker formname="adminForm" elementname="users" configuration="10"/>
   <span id="alertUsers"><c:forEach var="u" items="${userList}" varStatus="i">${i.first ? '' : ', '}<c:out value="${u.fullName}"/></c:forEach></span></p>
