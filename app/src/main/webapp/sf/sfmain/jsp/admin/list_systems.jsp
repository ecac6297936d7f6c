<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- External systems (ListSystemsAction): the SCM integrations and their replicas; edit, delete or synchronize the one
     chosen through selectSystems. --%>
<c:set var="s" value="${pageContext.request.contextPath}/sfmain/do"/>
<h1><bean:message key="admin.list_systems.pagetitle"/></h1>
<p><a href="${s}/createSystem"><bean:message key="admin.list_systems.create"/></a></p>
<form method="post" action="${s}/selectSystems">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <table border="1" id="systems"><c:forEach var="x" items="${integratedSystemsList}"><tr>
    <td><input type="radio" name="_listItem" value="${x.id}"></td><td><c:out value="${x.title}"/></td><td><c:out value="${x.description}"/></td>
    <td><c:out value="${x.adapterName}"/></td>
    <td><c:forEach var="r" items="${replicaServersMap[x.id]}"><a href="${s}/editReplica?replicaId=${r.data.id}"><c:out value="${r.data.name}"/></a> </c:forEach></td></tr></c:forEach></table>
  <p><button type="submit" name="sfsubmit" value="edit"><bean:message key="admin.list_systems.edit"/></button>
    <c:if test="${integration_delete}"><button type="submit" name="sfsubmit" value="delete"><bean:message bundle="common" key="button.delete"/></button></c:if>
    <button type="submit" name="sfsubmit" value="sync"><bean:message key="admin.list_systems.sync"/></button></p>
</form>
