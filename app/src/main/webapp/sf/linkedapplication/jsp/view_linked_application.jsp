<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A linked application in a frame (View(Site)LinkedApplicationAction). --%>
<h3>${linkedApplicationData.title}</h3>
<iframe id="linkedApplication" src="${applicationUrl}" width="100%" height="600"></iframe>
