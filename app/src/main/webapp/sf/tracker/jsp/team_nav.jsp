<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project's teams as a tree (TeamNavController: teamTree, selectedTeamId). --%>
<div id="teamNav">${teamTree}</div>
