<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A chart preview (PreviewChartAction): "unauthorized" for an anonymous caller, else the chart's place for the source. --%>
${actionResponse}<c:if test="${previewComponentPage}"><div id="${chartName}" class="chartPreview" data-module="${module}" data-folder="${folderPath}" data-burndown="${isBurndown}" data-openbyprio="${isOpenByPrio}" data-openvsclosed="${isOpenVsClosed}" data-div="<c:out value="${chartPreviewDivId}"/>"></div></c:if>
