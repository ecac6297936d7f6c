<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A new or edited news post (CreateNewsPostAction, EditNewsPostAction, CreateNewsPostForm); posts back to its own URL. --%>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<form method="post" action="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}${requestScope['javax.servlet.forward.path_info']}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="news.prompt.title"/> <input type="text" name="title" value="<c:out value="${createNewsPostForm.title}"/>"></label></p>
  <p><label><bean:message key="news.prompt.body"/> <textarea name="body"><c:out value="${createNewsPostForm.body}"/></textarea></label></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
