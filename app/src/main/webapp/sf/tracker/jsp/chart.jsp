<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A chart of the tracker (ChartAction: title, chartDataAction, the path its data comes from; teamId). --%>
<h1><c:out value="${title}"/></h1>
<p><a id="chartData" href="${pageContext.request.contextPath}/tracker/do/${chartDataAction}/${folderPath}<c:if test="${not empty teamId}">?teamId=${teamId}</c:if>"><bean:message key="chart.data"/></a></p>
