<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The HTML of a text component (EditHtmlAction); the component shows its HTML source here. --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<div id="htmlPreview">${htmlBody}</div>
<form action="/sf/page/do/editHtml/${folderPath.pathString}" method="post" id="pageComponentForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="componentId" value="${componentId}">
  <input type="hidden" name="version" value="${componentVersion}">
  <input type="hidden" name="type" value="html">
  <p><textarea name="contents" rows="10" cols="80"><c:out value="${htmlBody}"/></textarea></p>
  <p><a href="${attachmentIdString}"><bean:message key="add_attachment.title"/></a></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
