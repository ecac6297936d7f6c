<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The tasks to depend on, by id or from the recently visited ones (AddDependencyAction, AddDependencyForm). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<p><c:out value="${originTitle}"/> (${originId})</p>
<form action="/sf/taskmgr/do/addDependency/${itemPath.pathString}" method="post" id="addDependencyForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="type" value="<c:out value="${type}"/>">
  <p><label><input type="radio" name="idSource" value="idBox" checked> <bean:message key="add.dependency.ids"/></label> <input type="text" name="associationIdString" value=""></p>
  <p><label><input type="radio" name="idSource" value="historyBox"> <bean:message key="add.dependency.recent"/></label>
    <c:forEach var="o" items="${recentObjectList}"><label><input type="checkbox" name="associationIds" value="${o.id}"> <c:out value="${o.title}"/></label> </c:forEach></p>
  <p><button type="submit" name="sfsubmit" value="submitItems"><bean:message key="add.dependency.next"/></button></p>
</form>
