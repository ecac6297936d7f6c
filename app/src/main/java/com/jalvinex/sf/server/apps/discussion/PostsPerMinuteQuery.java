package com.jalvinex.sf.server.apps.discussion;

import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.discussion.PostFields;

import java.util.Date;
import java.util.List;

/**
 * Counts the posts a user made in a forum during the last minute, so that flooding a forum can be
 * noticed. Posts are items of the forum's topics, which are folders below the forum.
 */
public class PostsPerMinuteQuery {

    private static final long ONE_MINUTE = 60 * 1000L;

    /**
     * @param username the user name of the poster
     * @param forumId the key of the forum
     * @return the number of posts the user created in the forum during the last minute
     */
    public static int execute(String username, String forumId) {
        Query query = new Query("posts per minute");
        PostFields post = new PostFields();
        FieldElement postId = query.addMember(post.id(), "id");
        FieldElement createdBy = query.addMember(post.extensionItem().createdBy().username(), "createdByUsername");
        FieldElement dateCreated = query.addMember(post.extensionItem().dateCreated(), "dateCreated");
        FieldElement forum = query.addMember(post.extensionItem().folder().parentFolder().id(), "forumId");

        query.addWhere(new EqualityClause(createdBy, EqualityClause.EQUALS, username));
        query.addWhere(new EqualityClause(forum, EqualityClause.EQUALS, forumId));
        query.addWhere(new EqualityClause(dateCreated, EqualityClause.GREATER_THAN_OR_EQUAL,
                new Date(System.currentTimeMillis() - ONE_MINUTE)));
        query.addSelect(query.addOperator(Aggregators.COUNT, postId, "postCount"));

        List counts = query.selectSingle(null);
        if (counts.isEmpty() || counts.get(0) == null) {
            return 0;
        }
        return ((Number) counts.get(0)).intValue();
    }
}
