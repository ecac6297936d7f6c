<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A site linked application of the redirect type (ViewSiteLinkedApplicationAction): the browser goes on to returnUrl, the
     application's address with its own query and the parameters the action adds (sfUsername, sfLoginToken), as a link, since
     a GET form would replace that query with its fields (hiddenFields, which the action leaves empty). --%>
<html><body onload="location.replace(document.getElementById('returnUrl').href)">
<a id="returnUrl" href="<c:out value="${returnUrl}"/>"><c:out value="${linkedApplicationData.title}"/></a></body></html>
