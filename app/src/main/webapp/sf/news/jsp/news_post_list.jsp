<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- News posts found by a search (NewsPostListController, search mode): each linked by its id, with its title. --%>
<table border="1" id="newsPostList"><c:forEach var="row" items="${newsPostList}"><tr>
  <td><a href="${pageContext.request.contextPath}/go/${row.id}"><c:out value="${row.id}"/></a></td><td><c:out value="${row.title}"/></td></tr></c:forEach></table>
