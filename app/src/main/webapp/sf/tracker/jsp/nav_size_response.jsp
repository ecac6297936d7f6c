<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true"
%><%-- SaveNavSizeAction's answer: "success" or "noperm" --%>${actionResponse}
