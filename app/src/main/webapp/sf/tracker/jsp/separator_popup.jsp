<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The popup that adds a separator to the field layout or renames one (AdminTrackerAction labelPopup/fldly:
     separatorType, trackerKey, layoutSize, fldyId, currentLabel; posted to SeparatorPopupAction). --%>
<!DOCTYPE html>
<html><head><title><bean:message key="admin_tracker.addSeparator"/></title></head><body>
<form method="post" action="${pageContext.request.contextPath}/tracker/do/separatorPopup/${folderPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="separatorType" value="<c:out value="${separatorType}"/>">
  <input type="hidden" name="trackerKey" value="${trackerKey.guid}">
  <input type="hidden" name="layoutSize" value="${layoutSize}">
  <input type="hidden" name="layoutId" value="<c:out value="${fldyId}"/>">
  <p><label><bean:message key="admin.tracker.separator_type.value.${separatorType}"/> <input type="text" name="separatorLabel" value="<c:out value="${currentLabel}"/>"></label></p>
  <p><button type="submit" name="sfsubmit" value="${empty fldyId ? 'create' : 'edit'}"><bean:message bundle="common" key="button.save"/></button></p>
</form>
</body></html>
