<%@ page contentType="application/json; charset=UTF-8" trimDirectiveWhitespaces="true"
%><%-- the answer of the effort and points calculations: the JSON they put in the request attribute "output" --%>${output}
