<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- The project's page images: upload one or choose one (AddAttachmentAction). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<c:if test="${isComplete}"><p id="imageLink">/sf/page/do/viewImage/${messageKeyString}</p></c:if>
<form action="/sf/page/do/addAttachment/${folderPath.pathString}" method="post" enctype="multipart/form-data" id="addAttachmentForm">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="upload_image.fieldname"/> <input type="file" name="attachment"></label></p>
  <p><c:forEach var="img" items="${currentImages}">
    <label><input type="radio" name="selectedImage" value="${img.fileName}"> <img src="/sf/page/do/viewImage/${projectPath}/page/${img.fileName}" alt="${img.fileName}" height="48"> ${img.fileName}</label><br>
  </c:forEach></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
