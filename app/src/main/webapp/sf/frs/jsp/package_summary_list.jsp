<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The package summaries (PackageSummaryListController). --%>
<form action="/sf/frs/do/selectPackages/${folderPath.pathString}" method="post" id="packageList">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table border="1">
    <tr><th></th><th><bean:message key="frs.name"/></th><th><bean:message key="frs.releases"/></th><th><bean:message key="frs.latest_release"/></th></tr>
    <c:forEach var="row" items="${packageList}">
      <tr><td><input type="checkbox" name="_listItem" value="${row.id}"></td>
        <td><a href="/sf/frs/do/listReleases/${row.projectPathString}/${row.folderPathString}"><c:out value="${row.title}"/></a></td>
        <td>${row.numReleases}</td><td><c:out value="${row.latestReleaseTitle}"/> <c:out value="${row.latestReleaseMaturity}"/></td></tr>
    </c:forEach>
  </table>
  <c:if test="${showEditButton}"><input type="submit" name="sfsubmit" value="Edit"></c:if>
  <c:if test="${showDeleteButton}"><input type="submit" name="sfsubmit" value="Delete"></c:if>
</form>
<tiles:insert definition="sf.monitorDropdown"><tiles:put name="mainFormName" value="packageList"/></tiles:insert>
