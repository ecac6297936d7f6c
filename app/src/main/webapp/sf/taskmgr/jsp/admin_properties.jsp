<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The task properties whose change needs approval (AdminChangeApprovalController's propertyList). --%>
<%-- the one "_none_" value that AdminChangeApprovalAction drops from the submitted ones; checked: the form's saved fields --%>
<input type="hidden" name="approvalproperties" value="_none_">
<%-- each labelled as the task's field of the property (Task.<name> of the bundle; three are named otherwise there) --%>
<c:forEach var="p" items="${propertyList}">
  <c:set var="label" value="${p == 'assignedTo' ? 'assignedUsers' : p == 'requiredHours' ? 'actualHours' : p == 'accomplishments' ? 'accomplished' : p}"/>
  <label><input type="checkbox" name="approvalproperties" value="${p}"<c:forEach var="s" items="${adminChangeApprovalForm.approvalproperties}"><c:if test="${s == p}"> checked</c:if></c:forEach>> <bean:message key="Task.${label}"/></label>
</c:forEach>
