<%-- /sf/ : the login page, which sends a logged-in user on to the home page --%><%
response.sendRedirect(request.getContextPath() + "/sfmain/do/login");
%>
