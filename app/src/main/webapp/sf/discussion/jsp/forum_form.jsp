<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- A forum's settings (CreateForumAction without forumDO, EditForumAction with it; ForumForm). --%>
<shtml:messages id="m"><p class="error">${m}</p></shtml:messages>
<c:set var="act" value="${forumDO == null ? 'createForum' : 'editForum'}"/>
<form action="/sf/discussion/do/${act}/${folderPath.pathString}" method="post" id="forumForm" onsubmit="this.moderatorsPrivate.value = this.moderators.value; this.trustedUsersPrivate.value = this.trustedUsers.value;">
  <input type="hidden" name="_xsrftoken" value="${_xsrftoken}">
  <c:if test="${forumDO != null}"><input type="hidden" name="version" value="${forumDO.version}"></c:if>
  <c:set var="t" value="${forumDO != null && empty forumForm.title ? forumDO.title : forumForm.title}"/>
  <c:set var="d" value="${forumDO != null && empty forumForm.description ? forumDO.description : forumForm.description}"/>
  <p><label><bean:message key="forum.title"/> <input type="text" name="title" value="<c:out value="${t}"/>"></label></p>
  <p><label><bean:message key="forum.description"/> <textarea name="description"><c:out value="${d}"/></textarea></label></p>
  <p><label><bean:message key="forum.type"/> <select name="forumType"><option value="public">public</option><option value="private"<c:if test="${forumForm.forumType == 'private'}"> selected</c:if>>private</option></select></label></p>
  <p><label><input type="checkbox" name="forumModerated" value="true"<c:if test="${forumForm.forumModerated}"> checked</c:if>> <bean:message key="forum.moderated"/></label>
    <c:set var="mods"><c:forEach var="k" items="${moderatorUserKeys}" varStatus="i">${i.index > 0 ? ',' : ''}${k}</c:forEach></c:set>
    <c:set var="trusted"><c:forEach var="k" items="${trustedUserKeys}" varStatus="i">${i.index > 0 ? ',' : ''}${k}</c:forEach></c:set>
    <label><bean:message key="forum.moderators"/> <input type="text" name="moderators" value="<c:out value="${empty forumForm.moderators ? mods : forumForm.moderators}"/>"></label>
    <sf:userPicker formname="forumForm" elementname="moderators" configuration="10"/>
    <label><bean:message key="forum.trusted_users"/> <input type="text" name="trustedUsers" value="<c:out value="${empty forumForm.trustedUsers ? trusted : forumForm.trustedUsers}"/>"></label>
    <sf:userPicker formname="forumForm" elementname="trustedUsers" configuration="10"/>
    <%-- a private forum's action reads its moderators and trusted users from these --%>
    <input type="hidden" name="moderatorsPrivate" value=""><input type="hidden" name="trustedUsersPrivate" value=""></p>
  <p><label><bean:message key="forum.captcha"/> <select name="captcha"><c:forEach var="o" items="${captchaOptions}"><option value="${o.key}"<c:if test="${o.key == forumForm.captcha}"> selected</c:if>>${o.value}</option></c:forEach></select></label></p>
  <p><label><bean:message key="forum.web_posting"/> <select name="webPosting"><c:forEach var="o" items="${webPostingOptions}"><option value="${o.key}"<c:if test="${o.key == forumForm.webPosting}"> selected</c:if>>${o.value}</option></c:forEach></select></label>
    <label><bean:message key="forum.email_posting"/> <select name="emailPosting"><c:forEach var="o" items="${emailPostingOptions}"><option value="${o.key}"<c:if test="${o.key == forumForm.emailPosting}"> selected</c:if>>${o.value}</option></c:forEach></select></label>
    <label><bean:message key="forum.email_monitoring"/> <select name="emailMonitoring"><c:forEach var="o" items="${emailMonitoringOptions}"><option value="${o.key}"<c:if test="${o.key == forumForm.emailMonitoring}"> selected</c:if>>${o.value}</option></c:forEach></select></label></p>
  <p><label><input type="checkbox" name="listEnabled" value="true"<c:if test="${forumForm.listEnabled}"> checked</c:if>> <bean:message key="forum.list_enabled"/></label>
    <label><bean:message key="forum.list_name"/> <input type="text" name="listName" value="<c:out value="${forumForm.listName}"/>"></label>
    <label><bean:message key="forum.prefix"/> <input type="text" name="prefix" value="<c:out value="${forumForm.prefix}"/>"></label></p>
  <p><label><bean:message key="forum.footer"/> <input type="text" name="footer" value="<c:out value="${forumForm.footer}"/>"></label>
    <label><bean:message key="forum.message_size"/> <input type="text" name="messageSize" value="${forumForm.messageSize}"></label>
    <input type="hidden" name="replyTo" value="${empty forumForm.replyTo ? '1' : forumForm.replyTo}"></p>
  <p><input type="submit" name="sfsubmit" value="<bean:message bundle="common" key="button.save"/>"></p>
</form>
