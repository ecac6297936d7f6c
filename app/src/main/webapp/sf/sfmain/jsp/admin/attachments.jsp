<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The attachments of an object (AttachmentsController): download each, remove those chosen. --%>
<c:set var="s" value="${pageContext.request.contextPath}/sfmain/do"/>
<% String uri = (String) request.getAttribute("javax.servlet.forward.request_uri");
   pageContext.setAttribute("p", uri.substring(uri.indexOf("/viewAttachments") + "/viewAttachments".length())); %>
<h1><bean:message key="admin.attachments.pagetitle"/> (${numAttachments})</h1>
<form method="post" action="${s}/removeAttachments${p}">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="_submitterURL" value="/sfmain/do/viewAttachments${p}">
  <table border="1" id="attachments"><c:forEach var="a" items="${attachmentList}"><tr>
    <c:if test="${hasEditPermission}"><td><input type="checkbox" name="_listItem" value="${a.attachmentId}"></td></c:if>
    <td><a href="${s}/downloadAttachment${p}?id=${a.attachmentId}"><c:out value="${a.fileName}"/></a></td>
    <td>${a.fileSize}</td><td><c:out value="${a.createdByUsername}"/></td></tr></c:forEach></table>
  <c:if test="${hasEditPermission}"><p><button type="submit" name="sfsubmit" value="Remove"><bean:message bundle="common" key="button.delete"/></button></p></c:if>
</form>
