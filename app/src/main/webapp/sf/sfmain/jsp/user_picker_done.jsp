<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The user picker without its configuration, or ended by "ok" without a page to return to: the chosen ids (selectedUserList) go to the
     opener's form element (formId, elementName; the full names to its _FullName_ element where it has one), which autoSubmit submits;
     with nobody chosen the opener's field stays as it was. --%>
<h1><bean:message key="user_picker.pagetitle"/></h1>
<shtml:messages id="m"><p><c:out value="${m}"/></p></shtml:messages>
<c:if test="${not empty formId}"><form id="userPickerDone">
  <input type="hidden" name="formId" value="<c:out value="${formId}"/>"><input type="hidden" name="elementName" value="<c:out value="${elementName}"/>">
  <input type="hidden" name="autoSubmit" value="<c:out value="${autoSubmit}"/>">
  <input type="hidden" name="userids" value="<c:forEach var="row" items="${selectedUserList}" varStatus="s"><c:out value="${row.id}"/>${s.last ? '' : ','}</c:forEach>">
  <input type="hidden" name="fullNames" value="<c:forEach var="row" items="${selectedUserList}" varStatus="s"><c:out value="${row.fullName}"/>${s.last ? '' : ', '}</c:forEach>">
</form>
<script type="text/javascript">
  (function(d) {
    var o = window.opener && window.opener.document.forms[d.formId.value];
    if (o && o.elements[d.elementName.value] && d.userids.value) {
      o.elements[d.elementName.value].value = d.userids.value;
      if (o.elements['_FullName_' + d.elementName.value]) o.elements['_FullName_' + d.elementName.value].value = d.fullNames.value;
      if (d.autoSubmit.value == 'true') { var b = o.querySelector('[type=submit]'); if (b) b.click(); else o.submit(); }
    }
    window.close();
  })(document.getElementById('userPickerDone'));
</script></c:if>
