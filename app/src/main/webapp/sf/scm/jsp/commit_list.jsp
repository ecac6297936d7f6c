<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The repository's commits within the list's date filter (CommitListController), selected to be viewed (SelectCommitAction). --%>
<c:if test="${permissionDenied}"><p class="error"><bean:message key="commit_list.permission_denied"/></p></c:if>
<form action="/sf/scm/do/selectCommit/${folderPath.pathString}" method="post" id="commitList">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table border="1">
    <tr><th></th><th><bean:message key="commit.id"/></th><th><bean:message key="commit.message"/></th><th><bean:message key="commit.createdBy"/></th><th><bean:message key="commit.date"/></th></tr>
    <c:forEach var="row" items="${commitList}">
      <tr><td><input type="radio" name="_listItem" value="${row.id.guid}"></td>
        <td><a href="/sf/scm/do/viewCommit/${row.projectPathString}/${row.folderPathString}/${row.name}">${row.id.guid}</a></td>
        <td><c:out value="${row.commitMessage}"/></td><td><c:out value="${row.createdBy}"/></td><td>${row.dateCreated}</td></tr>
    </c:forEach>
  </table>
  <p><button type="submit" name="sfsubmit" value="View"><bean:message key="view_commit.title"/></button></p>
</form>
