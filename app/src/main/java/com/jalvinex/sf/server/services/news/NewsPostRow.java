package com.jalvinex.sf.server.services.news;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.NewsPostKey;

/**
 * A row of a {@link NewsPostList}: a news post, by the columns of {@link NewsPostList#getBaseQuery} that its readers
 * (the search results' news list) show.
 */
public class NewsPostRow extends CustomDataRow {

    private static final long serialVersionUID = 4120833263021594551L;

    private NewsPostKey mId;

    private String mTitle;

    /**
     * @return the news post
     */
    public NewsPostKey getId() {
        return mId;
    }

    /**
     * @param id the news post
     */
    public void setId(NewsPostKey id) {
        mId = id;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title
     */
    public void setTitle(String title) {
        mTitle = title;
    }
}
