<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A new page of the project's wiki (CreateWikiPageAction): its text, saved or previewed. --%>
<form action="/sf/wiki/do/createPage/${folderPath.pathString}" method="post" id="createPageForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="referrerPageName" value="<c:out value="${parentPageName}"/>">
  <p><label><bean:message key="wikiPage.name"/> <input type="text" name="pageName" value="<c:out value="${pageName}"/>"></label></p>
  <p><textarea name="_editedtext" rows="20" cols="80"><c:out value="${_editedtext}"/></textarea></p>
  <p><label><bean:message key="wikiPage.versionComment"/><c:if test="${requireComment}"> *</c:if> <input type="text" name="changenote" value="<c:out value="${changenote}"/>"></label></p>
  <p><button type="submit" name="sfsubmit" value="Save"><bean:message bundle="common" key="button.save"/></button>
    <button type="submit" name="sfsubmit" value="Preview"><bean:message key="previewPage.title"/></button></p>
</form>
