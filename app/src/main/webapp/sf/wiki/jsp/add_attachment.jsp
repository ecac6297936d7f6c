<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Files to attach to a page (AddAttachmentAction, AddAttachmentForm). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<c:if test="${isComplete}"><p id="attached"><a href="/sf/wiki/do/viewPage/${pagePath.pathString}"><bean:message key="addAttachment.success"/></a></p></c:if>
<form action="/sf/wiki/do/addAttachment/${itemPath.pathString}" method="post" enctype="multipart/form-data" id="addAttachmentForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <input type="hidden" name="objid" value="<c:out value="${objid}"/>">
  <p><label><bean:message key="addAttachment.attachment"/> <input type="file" name="file[0]"></label> <input type="file" name="file[1]"></p>
  <p><button type="submit" name="sfsubmit" value="Save"><bean:message bundle="common" key="button.save"/></button></p>
</form>
