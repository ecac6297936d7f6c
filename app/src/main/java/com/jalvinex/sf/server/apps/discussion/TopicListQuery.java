package com.jalvinex.sf.server.apps.discussion;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.AndCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.discussion.PostFields;
import com.jalvinex.sf.server.fields.discussion.TopicFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.discussion.TopicSummaryList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.TopicKey;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds and runs the topic list for one forum folder. In moderated forums, the topics shown
 * depend on post status and on whether the current user moderates the forum.
 */
public class TopicListQuery {

  /**
   * <b>INTERNAL USE ONLY:</b> Retrieves a query for TopicDAOs. This can be used to display the topics on the discussion
   * folder story page.
   * 
   * @param forumPath
   *          The path of the forum folder being viewed.
   * @param filterSet
   *          The collection of filters (<code>AND</code>ed together) for which the TopicDAOs are queried.
   * @param firstTime
   *          Set to <code>true</code> to add the topic list post processor.
   * @param isPrivate
   *          Set to <code>true</code> if one is viewing the private topics in a forum folder.
   * @param publicTopicIds
   *          List of topic ids to exclude from the result.
   * @return the query.
   */
  private static Query getQuery(FolderPath forumPath, Filter filterSet, boolean firstTime,
      boolean isPrivate, ArrayList publicTopicIds) throws RBACPermissionDeniedException,
      SearchQuerySyntaxException, PermissionDeniedException {
    boolean isModerated = false;
    String[] topicIds = null;
    Map topicMap = null;
    DiscussionService discussion = ServiceUtil.getDiscussionService();
    ForumDO forum = discussion.getForumData(forumPath, new UserSessionKey[0]);
    String forumid = forum.getId().getGuid();
    // Get user details from the Session.
    String userId = ServiceUtil.getAuthenticationService().getCurrentUserPOJO(new UserSessionKey[0])
        .getId();
    // Only forums of type "MF" count as moderated. For any other type, topicMap stays null and no
    // topic id restriction is added.
    if (forum.getForumType().equals("MF")) {
      isModerated = true;
    }

    // Will not got inside this condition, if the forum is not moderated
    if (isModerated == true) {
      topicMap = TopicListQuery.getTopicsToBeDisplayed(forumid, forumPath.getProjectPathString(),
          userId);
      // The keys are the topics with at least one post this user may see. A moderated forum whose
      // topics have no such posts yields an empty array here.
      topicIds = (String[]) topicMap.keySet().toArray(new String[0]);

    }
    Query query = new Query();
    TopicFields fields = new TopicFields();
    PostFields postFields = new PostFields();

    // Set up members to return
    FieldElement id = query.addMember(fields.id(), "id");
    FieldElement title = query.addMember(fields.extensionFolder().title(), "title");
    FieldElement projectPathString = query.addMember(
        fields.extensionFolder().project().path(), "projectPathString");
    FieldElement projectId = query.addMember(fields.extensionFolder().project().id(), "projectId");
    FieldElement pathString = query.addMember(fields.extensionFolder().path(), "pathString");
    FieldElement parentFolderPathString = query.addMember(fields.extensionFolder()
        .parentFolder().path(), "parentFolderPathString");
    FieldElement topicId = query.addMember(postFields.extensionItem().folder().id(), "topicId");
    FieldElement postId = query.addMember(postFields.id(), "postId");
    FieldElement postItemId = query.addMember(postFields.extensionItem().id(), "postItemId");
    FieldElement posterId = query.addMember(postFields.posterId(), "posterId");
    FieldElement replyPath = query.addMember(postFields.replyPath(), "replyPath");
    FieldElement createdByUsername = query.addMember(fields.extensionFolder().createdBy()
        .username(), "createdByUsername");
    FieldElement createdByFullName = query.addMember(fields.extensionFolder().createdBy()
        .fullName(), "createdByFullName");
    FieldElement createdDate = query.addMember(fields.extensionFolder().dateCreated(), "createdDate");
    FieldElement viewCount = query.addMember(fields.viewCount(), "viewCount");
    FieldElement deleted = query.addMember(fields.extensionFolder().deleted(), "deleted");

    // WHERE clause
    // Exclude the given topic ids from the result.
    if (!publicTopicIds.isEmpty()) {
      InClause notInClause = new InClause(id, publicTopicIds);
      notInClause.setNot(true);
      query.addWhere(notInClause);
    }
    query.addWhere(new EqualityClause(projectPathString, EqualityClause.EQUALS, forumPath
        .getProjectPathString()));
    query.addWhere(new EqualityClause(parentFolderPathString, EqualityClause.EQUALS, forumPath
        .getFolderPathString()));
    query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
    // Joins each topic to its posts: the topic id must equal the folder id of the post's item.
    query.addWhere(new EqualityClause(id, EqualityClause.EQUALS, topicId));
    query.addWhere(new EqualityClause(postId, EqualityClause.EQUALS, postItemId));
    // Restricts the post join to posts whose reply path equals their own item id. posterId and
    // replyPath are read from those posts.
    query.addWhere(new EqualityClause(replyPath, EqualityClause.EQUALS, postItemId));

    // Runs exactly when topicIds was filled above, so the IN clause never gets a null array.
    if (isModerated == true) {
      query.addWhere(new InClause(id, topicIds));
    }

    // Members to return
    FieldElement lastPostDate = query.addMember(fields.lastPost().extensionItem()
        .dateLastModified(), "lastPostDate");
    FieldElement lastPostByFullName = query.addMember(fields.lastPost().extensionItem()
        .createdBy().fullName(), "lastPostByFullName");
    FieldElement lastPostByUserName = query.addMember(fields.lastPost().extensionItem()
        .createdBy().username(), "lastPostByUserName");
    FieldElement lastPostByPosterId = query.addMember(fields.lastPost().posterId(),
        "lastPostByPosterId");

    // List of SELECTed columns
    query.addSelect(id);
    query.addSelect(title);
    query.addSelect(viewCount);
    query.addSelect(projectId);
    query.addSelect(projectPathString);
    query.addSelect(pathString);
    query.addSelect(posterId);
    query.addSelect(createdByUsername);
    query.addSelect(createdByFullName);
    query.addSelect(createdDate);
    query.addSelect(lastPostDate);
    query.addSelect(lastPostByPosterId);
    query.addSelect(lastPostByFullName);
    query.addSelect(lastPostByUserName);

    // Order By
    query.addOrderByColumn(createdDate, 1);
    // Id breaks ties between topics with the same creation date, so their order does not depend on
    // the database.
    query.addOrderByColumn(id, 1);

    query.addFilter(filterSet);
    // executeQuery always passes true, so the post processor is always attached through that path.
    if (firstTime == true) {
      // topicMap is null here for unmoderated forums, together with isModerated false.
      query.addPostProcessor(new TopicListProcessor(forumPath, isModerated, topicMap));
    }
    AccessControlService access = ServiceUtil.getAccessControlService();
    // The permission category follows isPrivate: private topic lists are checked against
    // VIEW_PRIVATE_TOPIC, all others against VIEW.
    if (isPrivate) {
    	access.addPermissionCheckToQuery(query, fields, projectPathString,
                forumPath.getProjectPath(), TopicType.CATEGORY_VIEW.VIEW_PRIVATE_TOPIC);
    } else {
    	access.addPermissionCheckToQuery(query, fields, projectPathString,
                forumPath.getProjectPath(), TopicType.CATEGORY_VIEW.VIEW);
     
    }
    
    return query;
  }

  /**
   * <b>This function is valid only in case of Moderated forum</b>. Returns a map of topic ids and the status of the
   * corresponding topic that need to be queried against.
   * 
   * @param forumid
   *          Forum id of the forum for which contents have to be displayed.
   * @param pathString
   *          Project path string of the forum.
   * @param userid
   *          Id of the current user.
   * @return a map of topics and status of posts to be displayed on the screen.
   */
  private static Map getTopicsToBeDisplayed(String forumid, String pathString, String userid) {
    DiscussionService discussion = ServiceUtil.getDiscussionService();

    boolean isModerator = false;
    Query query = new Query();

    new QueryCombiner();
    TopicFields fields = new TopicFields();
    PostFields postFields = new PostFields();
    try {
      // A denied moderator check is rethrown unchecked, so callers of this method see
      // SfSystemException rather than PermissionDeniedException.
      isModerator = discussion.isModerator(userid, forumid, new UserSessionKey[0]);
    } catch (PermissionDeniedException permDenied) {
      throw new SfSystemException(permDenied);
    }

    FieldElement topicKey = query.addMember(fields.id(), "id");
    FieldElement postStatus = query.addMember(postFields.status(), "postStatus");
    FieldElement folderId = query.addMember(postFields.extensionItem().folder().id(), "folderId");
    FieldElement projectPathString = query.addMember(fields.extensionFolder().project().path(),
        "projectPathString");
    FieldElement forumFolder = query.addMember(fields.extensionFolder().parentFolder().id(),
        "forumFolder");
    FieldElement createdById = query.addMember(postFields.extensionItem().createdBy().id(),
        "createdById");
    FieldElement postId = query.addMember(postFields.id(), "postId");
    FieldElement postItemId = query.addMember(postFields.extensionItem().id(), "postItemId");

    // List of SELECTed columns
    query.addSelect(topicKey);
    query.addSelect(postStatus);

    // Ties each post to its topic, limited to topics in the given project path under the forum
    // folder with id forumid.
    query.addWhere(new EqualityClause(folderId, EqualityClause.EQUALS, topicKey));
    query.addWhere(new EqualityClause(projectPathString, EqualityClause.EQUALS, pathString));
    query.addWhere(new EqualityClause(forumFolder, EqualityClause.EQUALS, forumid));
    query.addWhere(new EqualityClause(postId, EqualityClause.EQUALS, postItemId));

    // Moderators see approved and waiting posts; others see approved posts and their own waiting ones.
    if (isModerator == true) {
      OrCombiner combiner = new OrCombiner();
      combiner.add(new EqualityClause(query.getFieldElement("postStatus"),
          EqualityClause.EQUALS, "A"));
      combiner.add(new EqualityClause(query.getFieldElement("postStatus"),
          EqualityClause.EQUALS, "W"));
      query.addWhere(combiner);
    } else {
      OrCombiner combiner = new OrCombiner();
      combiner.add(new EqualityClause(query.getFieldElement("postStatus"),
          EqualityClause.EQUALS, "A"));

      AndCombiner waitStatus = new AndCombiner();
      waitStatus.add(new EqualityClause(query.getFieldElement("postStatus"),
          EqualityClause.EQUALS, "W"));
      waitStatus.add(new EqualityClause(createdById, EqualityClause.EQUALS, userid));
      combiner.add(waitStatus);
      query.addWhere(combiner);
    }
    // Distinct rows mean each topic appears at most once per status.
    query.setDistinct(true);
    List tmpResults = query.selectMultiple(null);

    Map topic_postmap = new HashMap();
    String topic_id = null;
    String status = null;
    // If any selected post of a topic has status "W", the map value for that topic is "W".
    // Otherwise it keeps the first status seen. Example: rows (T1,"A"),(T1,"W"),(T2,"A") give
    // {T1="W", T2="A"}. Topics with no matching post are absent from the map.
    for (int i = 0; i < tmpResults.size(); i++) {
      int j = 0;
      Object[] objects = (Object[]) tmpResults.get(i);
      // j is always 0, so this reads the topic key column, and objects[1] is the status.
      topic_id = ((TopicKey) objects[j]).getGuid();
      status = objects[1].toString();

      if (!topic_postmap.containsKey(topic_id)) {
        topic_postmap.put(topic_id, status);
      }
      if (topic_postmap.containsKey(topic_id) && status.equals("W")) {
        topic_postmap.put(topic_id, status);
      }
    }
    return topic_postmap;
  }

  /**
   * Executes the topic list query for the given forum.
   * 
   * @param forumPath
   *          The path of the forum folder being viewed.
   * @param filterSet
   *          The filters applied to the query.
   * @param isPrivate
   *          Set to <code>true</code> if one is viewing the private topics in a forum folder.
   * @param publicTopicIds
   *          List of topic ids to exclude from the result.
   * @return a TopicSummaryList.
   * @throws RBACPermissionDeniedException
   * @throws SearchQuerySyntaxException
   * @throws PermissionDeniedException
   */
  public static TopicSummaryList executeQuery(FolderPath forumPath, Filter filterSet,
      boolean isPrivate, ArrayList publicTopicIds) throws RBACPermissionDeniedException,
      SearchQuerySyntaxException, PermissionDeniedException {
    // Always builds the query with the post processor attached.
    Query query = TopicListQuery.getQuery(forumPath, filterSet, true, isPrivate, publicTopicIds);
    return (TopicSummaryList) query.execute(new TopicSummaryList());
  }
}
