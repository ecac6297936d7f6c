package com.galroto.ctf.saturn.client.apps.site;

/**
 * One entry of the search box menu: the searchable application's name (text), its display
 * label and the path of its icon ("" when it has none).
 */
public class GetSearchBoxMenuItemsResponse {

    private String mText;

    private String mLabel;

    private String mImagePath;

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }
}
