<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %><%@ page import="com.ecyrd.jspwiki.*, com.jalvinex.sf.server.services.wiki.WikiPageDO" %>
<%-- The text of a page, saved as a new version or previewed, with files to attach (EditWikiPageAction, WikiPageForm). --%>
<% WikiEngine engine = WikiEngine.getInstance(config);
   String name = ((WikiPageDO) request.getAttribute("wikiPage")).getName();
   pageContext.setAttribute("pageText", engine.getPureText(name, -1)); %>
<h2><c:out value="${wikiPage.title}"/></h2>
<c:if test="${_editedtext != null}"><div id="wikiPreview"><%= engine.textToHTML(new WikiContext(engine, new WikiPage(engine, name)),
    (String) request.getAttribute("_editedtext")) %></div></c:if>
<form action="/sf/wiki/do/editPage/${itemPath.pathString}" method="post" enctype="multipart/form-data" id="editPageForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="wikiUpdatingItemVersion" value="${wikiUpdatingItemVersion}">
  <p><textarea name="_editedtext" rows="20" cols="80"><c:choose><c:when test="${_editedtext != null}"><c:out value="${_editedtext}"/></c:when><c:otherwise><c:out value="${pageText}"/></c:otherwise></c:choose></textarea></p>
  <p><label><bean:message key="wikiPage.versionComment"/><c:if test="${requireComment}"> *</c:if> <input type="text" name="changenote" value="<c:out value="${changenote}"/>"></label></p>
  <p><label><bean:message key="addAttachment.attachment"/> <input type="file" name="file[0]"></label></p>
  <p><button type="submit" name="sfsubmit" value="Save"><bean:message bundle="common" key="button.save"/></button>
    <button type="submit" name="sfsubmit" value="Preview"><bean:message key="previewPage.title"/></button></p>
</form>
