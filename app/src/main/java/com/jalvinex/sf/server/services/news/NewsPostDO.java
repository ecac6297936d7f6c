package com.jalvinex.sf.server.services.news;

import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.types.NewsPostKey;
import com.jalvinex.sf.server.types.ObjectKey;

/**
 * Data object of a news post of a project.
 */
public class NewsPostDO extends ItemDO {

    private static final long serialVersionUID = 56447672342382931L;

    private String mBody;

    /**
     * @return the text of the post
     */
    public String getBody() {
        return mBody;
    }

    /**
     * @param body the text of the post
     */
    public void setBody(String body) {
        mBody = body;
    }

    /**
     * @return the key of the news post
     */
    @Override
    public NewsPostKey key() {
        ObjectKey id = getId();
        return id == null || id instanceof NewsPostKey ? (NewsPostKey) id : new NewsPostKey(id.getGuid());
    }
}
