<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The wiki's settings of the project (AdminWikiAction): a comment on each change. --%>
<form action="/sf/wiki/do/adminWiki/${projectPath.pathString}" method="post" id="adminWikiForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><input type="checkbox" name="commentRequired" value="true" ${adminWikiForm.map.commentRequired ? 'checked' : ''}> <bean:message key="adminWiki.commentRequired"/></label></p>
  <p><button type="submit" name="sfsubmit" value="save"><bean:message bundle="common" key="button.save"/></button></p>
</form>
