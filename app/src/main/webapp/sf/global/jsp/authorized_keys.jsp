<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The SSH authorized keys tab (CreateAuthorizedKeysAction, AuthorizedKeysForm). --%>
<%@ include file="user_header.jspf" %>
<html:form action="/createAuthorizedKeys" method="post">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="username" value="<c:out value="${username}"/>">
  <p><bean:message key="view_user.authorized_keys"/><br><textarea name="authorizedKeys" rows="8" cols="100"><c:out value="${authorizedKeys}"/></textarea></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</html:form>
