<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- An integrated application's search results (IntegratedApplicationSearchController). --%>
<h4>${integratedAppTabName}</h4>
<table><tr><c:forEach var="c" items="${columnNames}"><th>${c}</th></c:forEach></tr>
  <c:forEach var="row" items="${integratedAppList}"><tr><td>${row}</td></tr></c:forEach></table>
