<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The progress of a system's synchronization (SynchronizeSystemProgressAction: updateProgress, its messages and error
     messages as keys with their arguments, whether it is completed and the seconds it took; cancel where none was found). --%>
<h1><bean:message key="admin.synchronize_system_progress.pagetitle"/></h1>
<ul id="progress"><c:forEach var="m" items="${updateProgress.messages}"><li><bean:message key="${m.key}" args="${m.args}"/></li></c:forEach>
  <c:forEach var="m" items="${updateProgress.errorMessages}"><li class="error"><bean:message key="${m.key}" args="${m.args}"/></li></c:forEach></ul>
<p id="state"><c:choose><c:when test="${cancel == 'true'}"><bean:message key="admin.synchronize_system_progress.cancelled"/></c:when>
  <c:otherwise><bean:message key="admin.synchronize_system_progress.${updateProgress.failedSynchronization ? 'failed'
    : updateProgress.completed ? 'completed' : 'running'}" arg0="${updateProgress.timeElapsed}"/></c:otherwise></c:choose></p>
