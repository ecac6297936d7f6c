<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The site search form (SearchAction, SearchForm; SearchController: the applications the user's licences search). --%>
<h1><bean:message key="search.pagetitle"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<html:form action="/search" method="post" styleId="searchForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="search.term"/> <html:text property="term"/></label>
    <input type="submit" name="sfsubmit" value="<bean:message key="search.submit"/>"></p>
  <p><c:forEach var="a" items="${applications}"><label><input type="checkbox" name="applications" value="${a.key}"> <c:out value="${a.value}"/></label> </c:forEach></p>
</html:form>
