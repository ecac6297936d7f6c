<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A commit: its message and files (ViewCommitAction). --%>
<h2 id="commitId">${commit.id.guid}</h2>
<p><bean:message key="commit.repository"/> <a href="/sf/scm/do/viewRepository/${folderPath.pathString}"><c:out value="${repository.title}"/></a></p>
<p><bean:message key="commit.createdBy"/> <c:out value="${commit.createdByFullname}"/></p>
<pre id="commitMessage"><c:out value="${commit.commitMessage}"/></pre>
<table id="commitFiles" border="1">
  <tr><th><bean:message key="commit.file"/></th><th><bean:message key="commit.version"/></th><th><bean:message key="commit.status"/></th></tr>
  <c:forEach var="f" items="${commit.files}"><tr><td><c:out value="${f.filename}"/></td><td>${f.version}</td><td>${f.status}</td></tr></c:forEach>
</table>
