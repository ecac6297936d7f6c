<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- The home page (HomeAction): the widget "home", rendered from sfmain/home.vm or sfmain/hosted_home.vm. --%>
${home}
