<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Popup: the progress and then the result of an import (MassImportArtifactsProgressAction: updateProgress,
     progressGuidName; resultList, fileName, rowsProcessed, rowsProcessedSuccessfully at the end). --%>
<!DOCTYPE html>
<html><head><title><bean:message key="import_artifacts.pagetitle"/></title></head><body>
<p id="progress"><bean:message key="mass_update.progress" arg0="${updateProgress.percentComplete}" arg1="${updateProgress.completed}" arg2="${updateProgress.failed}"/></p>
<c:if test="${not empty fileName}">
  <p id="importResult"><bean:message key="import_artifacts.result" arg0="${rowsProcessedSuccessfully}" arg1="${rowsProcessed}"/> <c:out value="${fileName}"/></p>
  <c:forEach var="row" items="${resultList}"><p><c:out value="${row.row}"/>: <c:out value="${row.result}"/> ${row.details}</p></c:forEach>
</c:if>
<c:if test="${empty fileName}"><p><a id="refresh" href="${pageContext.request.contextPath}/tracker/do/massImportArtifactsProgress/${folderPath}?visited=true&amp;cacheKey=<c:out value="${param.cacheKey}"/>&amp;${progressGuidName}=<c:out value="${requestScope[progressGuidName]}"/>"><bean:message key="import_artifacts.refresh"/></a></p></c:if>
</body></html>
