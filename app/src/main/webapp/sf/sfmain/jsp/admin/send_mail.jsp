<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- Send mail (SendMailAction, SendMailForm): a mail to every user with project admin permission. --%>
<%@ include file="nav.jspf" %>
<h1><bean:message key="admin.send_mail.pagetitle"/></h1>
<shtml:messages id="m"><p class="error"><c:out value="${m}"/></p></shtml:messages>
<form method="post" action="${s}/sendMail">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <p><label><bean:message key="admin.send_mail.subject"/> <input type="text" name="subject" size="60" value="<c:out value="${sendMailForm.subject}"/>"></label></p>
  <p><textarea name="mailContent" rows="8" cols="60"><c:out value="${sendMailForm.mailContent}"/></textarea></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message key="admin.send_mail.submit"/>"></p>
</form>
