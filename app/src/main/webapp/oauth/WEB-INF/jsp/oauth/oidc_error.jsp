<%-- The identity provider's error view (AuthorizeServlet): shows the "error_description" of the refused request. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><title>Error</title></head>
<body>
<h1>The request cannot be served</h1>
<p class="error"><c:out value="${param.error_description}"/></p>
</body>
</html>
