<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Ad hoc query (AdhocQueryAction, AdhocQueryForm): a SELECT on the operational store or the datamart, and its rows. --%>
<%@ include file="nav.jspf" %>
<h1><bean:message key="admin.adhoc_query.pagetitle"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<form method="post" action="${s}/adhocQuery">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><textarea name="query" rows="5" cols="80"><c:out value="${adhocQueryForm.query}"/></textarea></p>
  <p><label><input type="radio" name="dataStore" value="ods" <c:if test="${adhocQueryForm.dataStore != 'datamart'}">checked</c:if>> <bean:message key="admin.adhoc_query.ods"/></label>
    <c:if test="${!reportsDisabled}"><label><input type="radio" name="dataStore" value="datamart" <c:if test="${adhocQueryForm.dataStore == 'datamart'}">checked</c:if>> <bean:message key="admin.adhoc_query.datamart"/></label></c:if></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="admin.adhoc_query.submit"/>"></p>
</form>
<c:if test="${isMaxLimitExceeded}"><p><c:out value="${resultExceedInfo}"/></p></c:if>
<c:if test="${queryResults != null}">
<table border="1" id="queryResults">
  <tr><c:forEach var="h" items="${adhocColumn}"><th><c:out value="${h}"/></th></c:forEach></tr>
  <c:forEach var="row" items="${queryResults}"><tr><c:forEach var="v" items="${row}"><td><c:out value="${v}"/></td></c:forEach></tr></c:forEach>
</table>
</c:if>
