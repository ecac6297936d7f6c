<%-- The identity provider's consent view (ProcessAuthorizeServlet): the user allows or denies the client; the form
     posts "submittedValue" (allow or deny) with the query of the authorization request in "queryString". --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%
    String requestUrl = (String) request.getAttribute("queryString");
    int query = requestUrl == null ? -1 : requestUrl.indexOf('?');
    pageContext.setAttribute("authorizationQuery", query < 0 ? "" : requestUrl.substring(query));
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
