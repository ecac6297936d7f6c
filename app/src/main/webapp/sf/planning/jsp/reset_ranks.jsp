<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Resetting the ranks of a project's planning folders (ResetRanksAction, resetRanksForm: the project id, that of the
     planning admin page's link). --%>
<form action="/sf/planning/do/resetRanks" method="post" id="resetRanksForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="reset_ranks.project_id"/> <input type="text" name="projectId" value="<c:out value="${resetRanksForm.map.projectId}"/>"></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="reset_ranks.title"/>"></p>
</form>
