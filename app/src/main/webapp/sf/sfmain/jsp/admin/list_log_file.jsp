<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Log files (ListLogFileAction): the readable files of each directory under the log directory, each a download
     through systemLogs. --%>
<%@ include file="nav.jspf" %>
<h1><bean:message key="admin.list_log_file.pagetitle"/></h1>
<c:forEach var="dir" items="${logFileDir}">
  <h2><c:out value="${dir.key}"/></h2>
  <ul><c:forEach var="f" items="${dir.value}">
    <li><a href="${s}/systemLogs?fileName=<c:out value="${dir.key}/${f.file.name}"/>"><c:out value="${f.file.name}"/></a> (${f.length})</li>
  </c:forEach></ul>
</c:forEach>
