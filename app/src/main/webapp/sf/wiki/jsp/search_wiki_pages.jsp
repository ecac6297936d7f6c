<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Search of the project's wiki pages (SearchWikiPagesAction, SearchWikiPagesForm) and its results (WikiPageListController). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<form action="/sf/wiki/do/searchWikiPages/${projectPath.pathString}" method="post" id="searchWikiPagesForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="searchWikiPages.keywordQuery"/> <input type="text" name="keywordQuery" value="<c:out value="${searchWikiPagesForm.keywordQuery}"/>"></label>
    <label><bean:message key="searchWikiPages.editor"/> <input type="text" name="editor" value="<c:out value="${searchWikiPagesForm.editor}"/>"></label>
    <label><input type="checkbox" name="inAttachments" value="true"> <bean:message key="addAttachment.attachment"/></label></p>
  <p><button type="submit" name="sfsubmit" value="Search"><bean:message key="searchWikiPages.title"/></button></p>
</form>
<c:if test="${showResults}"><tiles:insert definition="wiki.wikiPageList"/></c:if>
