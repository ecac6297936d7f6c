<%@ page contentType="application/json; charset=UTF-8" trimDirectiveWhitespaces="true"
%><%-- the answer of an action that forwards to "json": the JSON it put in the request attribute "json" --%>${json}
