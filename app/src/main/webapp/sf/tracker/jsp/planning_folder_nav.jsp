<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project's planning folders as a tree (PlanningFolderNavController: output, currentPFTitle). --%>
<div id="planningFolderNav">${output}</div>
