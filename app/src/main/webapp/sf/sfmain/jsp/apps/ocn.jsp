<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The page of the other applications, read from the address ocn.url (OcnAction). --%>
<div id="ocn">${ocn_content}</div>
