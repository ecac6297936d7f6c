<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Build information (BuildInfoAction): system, version, build, instance and installed packages. --%>
<%@ include file="nav.jspf" %>
<h1><bean:message key="admin.build_info.pagetitle"/></h1>
<table border="1" id="buildInfo">
  <tr><td><bean:message key="admin.build_info.os"/></td><td><c:out value="${osName}"/> <c:out value="${osVersion}"/></td></tr>
  <tr><td><bean:message key="admin.build_info.version"/></td><td><c:out value="${version}"/> <c:out value="${buildNumber}"/></td></tr>
  <tr><td><bean:message key="admin.build_info.instance"/></td><td><c:out value="${instance}"/></td></tr>
</table>
<pre><c:out value="${rpm}"/></pre>
