<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The task properties whose change needs approval (AdminChangeApprovalController's propertyList). --%>
<c:forEach var="p" items="${propertyList}">
  <label><input type="checkbox" name="approvalproperties" value="${p}"> ${p}</label>
</c:forEach>
