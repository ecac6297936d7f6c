<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The page an uncopied object's link leads to (ObjectNotCopiedAction). --%>
<p><bean:message key="object_not_copied.message"/></p>
<p><a href="/sf/go/${objId}"><bean:message key="object_not_copied.project"/></a></p>
