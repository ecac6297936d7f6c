<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- One page of a dependency list (DependencyTableController). --%>
<table border="1"><c:forEach var="row" items="${list}">
  <tr><td><input type="checkbox" name="_listItem" value="${row.id}"></td><td><a href="/sf/taskmgr/do/viewTask/${row.itemPath.pathString}"><c:out value="${row.title}"/></a></td></tr>
</c:forEach></table>
