<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The workflow of the tracker (AdminTrackerTransitionListController: valueNameMap, transitionMap): the statuses a
     transition starts from; the chosen one opens its transitions (AdminTrackerAction, sfsubmit EditTransition). --%>
<h2><bean:message key="admin_tracker.workflow"/></h2>
<form method="post" action="${pageContext.request.contextPath}/tracker/do/adminTracker/${folderPath}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table id="workflow">
    <c:forEach var="value" items="${valueNameMap}">
      <tr><td><input type="radio" name="selectedStatus" value="${value.key}"></td><td><c:out value="${value.value}"/></td>
        <td><c:forEach var="to" items="${transitionMap[value.key]}"><c:out value="${valueNameMap[to.key]}"/> (<c:out value="${to.value}"/>) </c:forEach></td></tr>
    </c:forEach>
  </table>
  <p><button type="submit" name="sfsubmit" value="EditTransition"><bean:message key="edit_transition.pagetitle"/></button></p>
</form>
