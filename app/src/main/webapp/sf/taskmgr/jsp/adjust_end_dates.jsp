<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The successors whose dates a changed end date shifts, before and after the shift (AdjustEndDatesAction). --%>
<h2><c:out value="${taskData.title}"/></h2>
<c:if test="${not empty absDayDelta}"><p><bean:message key="adjust_enddates.preview" arg0="${absDayDelta}"/></p></c:if>
<c:forEach var="e" items="${shiftResults}">
  <table class="shiftResults" id="shift_${e.key}" border="1"><tr><th>${e.key}</th><th><bean:message key="Task.startDate"/></th><th><bean:message key="Task.endDate"/></th><th><bean:message key="Task.startDate"/></th><th><bean:message key="Task.endDate"/></th></tr>
    <c:forEach var="r" items="${e.value}"><tr><td><c:out value="${r.title}"/></td><td>${r.originalStartDate}</td><td>${r.originalEndDate}</td><td>${r.newStartDate}</td><td>${r.newEndDate}</td></tr></c:forEach></table>
</c:forEach>
<c:if test="${not empty dayDelta}">
<form action="/sf/taskmgr/do/adjustEndDates/${itemPath.pathString}" method="post" id="adjustEndDatesForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="dayDelta" value="${dayDelta}">
  <p><label><input type="radio" name="action" value="change" checked> <bean:message key="adjust_enddates.change"/></label>
    <label><input type="radio" name="action" value="ignore"> <bean:message key="adjust_enddates.ignore"/></label></p>
  <p><button type="submit" name="sfsubmit" value="SaveAndView"><bean:message bundle="common" key="button.ok"/></button></p>
</form>
</c:if>
