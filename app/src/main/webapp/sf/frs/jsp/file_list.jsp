<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The files of a release (FrsFilesListController). --%>
<form action="/sf/frs/do/selectFrsFiles/${folderPath.pathString}" method="post" id="fileList">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table border="1">
    <tr><th></th><th><bean:message key="frs.file"/></th><th><bean:message key="frs.size"/></th><th><bean:message key="frs.type"/></th><th></th></tr>
    <c:forEach var="row" items="${fileList}">
      <tr id="file_${row.id}"><td><input type="checkbox" name="_listItem" value="${row.id}"></td>
        <td><a href="/sf/frs/do/downloadFile/${row.path.pathString}"><c:out value="${row.filename}"/></a></td>
        <td>${row.fileSize}</td><td><c:out value="${row.mimeType}"/></td>
        <td><a href="/sf/frs/do/editFrsFile/${row.path.pathString}"><bean:message key="edit_frs_file.title"/></a></td></tr>
    </c:forEach>
  </table>
  <input type="submit" name="sfsubmit" value="Edit"> <input type="submit" name="sfsubmit" value="Delete">
</form>
<c:if test="${showDownloadReleaseButton}"><p><a id="downloadRelease" href="/sf/frs/do/downloadRelease/${folderPath.pathString}"><bean:message key="frs.download_release"/></a></p></c:if>
