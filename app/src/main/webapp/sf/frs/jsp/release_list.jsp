<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The releases of a package (ReleaseListController). --%>
<c:if test="${permissionDenied}"><p class="error"><bean:message bundle="common" key="error.permission-denied.message"/></p></c:if>
<form action="/sf/frs/do/selectReleases/${folderPath.pathString}" method="post" id="releaseList">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table border="1">
    <tr><th></th><th><bean:message key="frs.name"/></th><th><bean:message key="frs.status"/></th><th><bean:message key="frs.maturity"/></th><th><bean:message key="frs.files"/></th></tr>
    <c:forEach var="row" items="${releaseList}">
      <tr><td><input type="checkbox" name="_listItem" value="${row.id}"></td>
        <td><a href="/sf/frs/do/viewRelease/${row.path.pathString}"><c:out value="${row.title}"/></a></td>
        <td><bean:message key="Release.status.${row.status}"/></td><td><c:out value="${row.maturity}"/></td><td>${fileCounts[row.id]}</td></tr>
    </c:forEach>
  </table>
  <c:if test="${showEditButton}"><input type="submit" name="sfsubmit" value="Edit"></c:if>
  <c:if test="${showDownloadButton}"><input type="submit" name="sfsubmit" value="Download"></c:if>
  <c:if test="${showDeleteButton}"><input type="submit" name="sfsubmit" value="Delete"></c:if>
</form>
<tiles:insert definition="sf.monitorDropdown"><tiles:put name="mainFormName" value="releaseList"/></tiles:insert>
