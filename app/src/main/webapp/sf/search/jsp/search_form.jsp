<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The site search form (SearchAction, SearchForm) shown until a search is submitted. --%>
<h1><bean:message key="search.pagetitle"/></h1>
<html:form action="/search" method="post" styleId="searchForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="search.term"/> <html:text property="term"/></label>
    <input type="submit" name="sfsubmit" value="<bean:message key="search.submit"/>"></p>
</html:form>
