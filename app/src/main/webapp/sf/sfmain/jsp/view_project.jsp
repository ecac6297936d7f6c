<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project home (ViewProjectAction): the widget "project", rendered from sfmain/project_home.vm. --%>
${project}
<tiles:insert page="/sfmain/jsp/project_menu.jsp" controllerClass="com.jalvinex.sf.client.apps.sfmain.ProjectMenuController"/>
