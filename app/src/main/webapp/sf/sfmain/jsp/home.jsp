<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The home page (HomeAction): the widget "home", rendered from sfmain/home.vm or sfmain/hosted_home.vm. --%>
${home}
<tiles:insert page="/sfmain/jsp/most_active_projects.jsp" controllerClass="com.jalvinex.sf.client.apps.sfmain.MostActiveProjectsController"/>
