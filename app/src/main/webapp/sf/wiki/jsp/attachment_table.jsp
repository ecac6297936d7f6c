<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The files attached to the page (AttachmentTableController). --%>
<c:if test="${showTable}">
<h3><bean:message key="addAttachment.attachment"/> (${attachmentCount})</h3>
<ul id="attachments">
  <c:forEach var="a" items="${attachments}"><li><a href="/sf/wiki/do/viewAttachment/${itemPath.pathString}/<c:out value="${a.fileName}"/>"><c:out value="${a.fileName}"/></a></li></c:forEach>
</ul>
</c:if>
