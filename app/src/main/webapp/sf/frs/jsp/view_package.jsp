<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A package's title and description (ViewPackageController). --%>
<h2 id="packageTitle"><c:out value="${packageData.title}"/></h2>
<p id="packageDescription"><c:out value="${packageData.description}"/></p>
