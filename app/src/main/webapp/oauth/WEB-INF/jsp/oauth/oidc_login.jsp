<%-- The identity provider's login view (OidcLoginServlet): the form posts the credentials back to /oidc/login with the
     URL of the authorization request, URL-encoded, in "returnToUrl" (OidcRequestUtil.unescapeQueryString decodes it and
     takes its query); "invalid_login" holds the message of a failed attempt. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%
    String returnUrl = (String) request.getAttribute("_returnUrl");
    pageContext.setAttribute("returnToUrl", returnUrl == null ? "" : URLEncoder.encode(returnUrl, "UTF-8"));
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
