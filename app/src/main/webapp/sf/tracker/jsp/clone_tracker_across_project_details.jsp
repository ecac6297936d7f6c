<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Clone a tracker of another project, step 2: title and description of the copy
     (CloneTrackerAcrossProjectDetailsAction, CloneTrackerAcrossProjectDetailsForm). --%>
<h1><bean:message key="clone_tracker.pagetitle"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<form method="post" action="">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="sourceTrackerId" value="<c:out value="${cloneTrackerAcrossProjectDetailsForm.sourceTrackerId}"/>">
  <p><bean:message key="clone_tracker.source"/> <c:out value="${cloneTrackerAcrossProjectDetailsForm.sourceTrackerTitle}"/>
     (<c:out value="${cloneTrackerAcrossProjectDetailsForm.sourceProjectTitle}"/>)</p>
  <p><label><bean:message key="tracker.title"/> <input type="text" name="trackerTitle" value="<c:out value="${cloneTrackerAcrossProjectDetailsForm.trackerTitle}"/>"></label></p>
  <p><label><bean:message key="tracker.description"/> <textarea name="trackerDescription"><c:out value="${cloneTrackerAcrossProjectDetailsForm.trackerDescription}"/></textarea></label></p>
  <p><input type="submit" name="sfsubmit" value="Save"></p>
</form>
