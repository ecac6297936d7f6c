<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A chart's place on a page (ChartController): its element id and the object it is drawn for. --%>
<div id="${chartName}" data-object="${objectId}"></div>
