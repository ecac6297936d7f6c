<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Upload a file into a folder's storage (AddAttachmentAction, AddAttachmentForm), e.g. an image for a description;
     once stored, "messageKeyString" is the file's address under the folder. --%>
<h1><bean:message key="admin.add_attachment.pagetitle"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<c:if test="${isComplete}"><p><a id="storedFile" href="${pageContext.request.contextPath}/sfmain/do/viewImage/<c:out value="${messageKeyString}"/>"><c:out value="${messageKeyString}"/></a></p></c:if>
<c:if test="${!isComplete}">
<form method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/sfmain/do/addAttachment/<c:out value="${messageKeyString}"/>">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><input type="file" name="attachment"></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="admin.add_attachment.submit"/>"></p>
</form>
</c:if>
