<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A package and its releases (ListReleasesAction, ViewPackageController, ReleaseListController). --%>
<tiles:insert definition="frs.viewPackage"/>
<p><a id="editPackage" href="/sf/frs/do/editPackage/${folderPath.pathString}"><bean:message key="edit_package.title"/></a>
 <a id="createRelease" href="/sf/frs/do/createRelease/${folderPath.pathString}"><bean:message key="create_release.title"/></a></p>
<tiles:insert definition="frs.releaseList"/>
