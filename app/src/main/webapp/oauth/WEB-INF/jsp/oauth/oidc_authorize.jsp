<%-- The identity provider's consent view (ProcessAuthorizeServlet): the user allows or denies the client; the form
     posts "submittedValue" (allow or deny) with the URL of the authorization request, URL-encoded, in "queryString". --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%
    String requestUrl = (String) request.getAttribute("queryString");
    pageContext.setAttribute("authorizationQuery", requestUrl == null ? "" : URLEncoder.encode(requestUrl, "UTF-8"));
%>
<!DOCTYPE html>
<html>
<head><title>Authorize</title></head>
<body>
<h1>Authorize <c:out value="${param.client_id}"/></h1>
<p>The application asks for access to your account (scope: <c:out value="${param.scope}"/>).</p>
<form method="post" action="<c:out value='${pageContext.request.contextPath}'/>/oidc/processauthorize">
  <input type="hidden" name="queryString" value="<c:out value='${authorizationQuery}'/>"/>
  <button type="submit" name="submittedValue" value="allow">Allow</button>
  <button type="submit" name="submittedValue" value="deny">Deny</button>
</form>
</body>
</html>
