<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- The site's own page (CustomAction): the widget "custom", rendered from sfmain/custom.vm. --%>
${custom}
