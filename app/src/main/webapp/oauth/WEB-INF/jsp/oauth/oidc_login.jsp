<%-- The identity provider's login view (OidcLoginServlet): the form posts the credentials back to /oidc/login with the
     query of the authorization request in "returnToUrl"; "invalid_login" holds the message of a failed attempt. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%
    String returnUrl = (String) request.getAttribute("_returnUrl");
    int query = returnUrl == null ? -1 : returnUrl.indexOf('?');
    pageContext.setAttribute("returnToUrl", query < 0 ? "" : returnUrl.substring(query));
%>
<!DOCTYPE html>
<html>
<head><title>Log in</title></head>
<body>
<h1>Log in</h1>
<c:if test="${not empty invalid_login}"><p class="error"><c:out value="${invalid_login}"/></p></c:if>
<form method="post" action="<c:out value='${pageContext.request.contextPath}'/>/oidc/login">
  <input type="hidden" name="returnToUrl" value="<c:out value='${returnToUrl}'/>"/>
  <label>Username <input type="text" name="username" autocomplete="username"/></label>
  <label>Password <input type="password" name="password" autocomplete="current-password"/></label>
  <button type="submit">Log in</button>
</form>
</body>
</html>
