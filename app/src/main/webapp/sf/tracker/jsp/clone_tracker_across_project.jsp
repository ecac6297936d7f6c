<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Clone a tracker of another project, step 1: its id (CloneTrackerAcrossProjectAction, CloneTrackerAcrossProjectIdForm). --%>
<h1><bean:message key="clone_tracker.pagetitle"/></h1>
<shtml:messages id="message"><p class="error"><c:out value="${message}"/></p></shtml:messages>
<form method="post" action="">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="clone_tracker.source_id"/> <input type="text" name="sourceTrackerId" value="<c:out value="${sourceTrackerId}"/>"></label></p>
  <p><button type="submit" name="sfsubmit" value="next"><bean:message key="clone_tracker.next"/></button>
     <button type="submit" name="sfsubmit" value="cancel"><bean:message bundle="common" key="button.cancel"/></button></p>
</form>
