<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The attachments of a post (PostAttachmentsController). --%>
<ul id="postAttachments"><c:forEach var="a" items="${postAttachmentList}"><li><c:out value="${a.fileName}"/></li></c:forEach></ul>
