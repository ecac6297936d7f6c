<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/common/jsp/taglibs.jspf" %>
<%-- One post: full post, its content, or the detailed view of a post awaiting approval
     (ViewFullPostAction, ViewPostContentAction, ViewDetailedPostAction). --%>
<c:set var="ip" value="${itemPath.pathString}"/>
<div class="post" id="post_${postData.id}">
  <h2 id="postTitle"><c:out value="${postData.title}"/></h2>
  <p><c:out value="${createdBy.fullName}"/> (${createdBy.username})<c:if test="${postsInTopic != null}">, <bean:message key="forum.posts"/>: ${postsInTopic}</c:if></p>
  <pre id="postContent"><c:out value="${postData.content}"/></pre>
</div>
<tiles:insert definition="discussion.postAttachments"><tiles:put name="itemId" beanName="postData" beanProperty="id"/></tiles:insert>
<tiles:insert definition="discussion.postAssociations"><tiles:put name="itemId" beanName="postData" beanProperty="id"/></tiles:insert>
<c:if test="${mailApprovalList != null}">
<p><a id="approvePost" href="/sf/discussion/do/approvePost/${ip}"><bean:message key="post.approve"/></a>
 <a id="rejectPost" href="/sf/discussion/do/rejectPost/${ip}"><bean:message key="post.reject"/></a>
 <a id="rejectComment" href="/sf/discussion/do/rejectComment/${ip}?detailView=true&amp;reject=${postData.id}"><bean:message key="reject_comment.title"/></a></p>
</c:if>
