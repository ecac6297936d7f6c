<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A plain list of packages (PackageListController, AllReleasesController). --%>
<ul id="packages"><c:forEach var="row" items="${packageList}"><li><a href="/sf/frs/do/listReleases/${row.path.pathString}"><c:out value="${row.title}"/></a></li></c:forEach></ul>
