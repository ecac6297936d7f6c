/*
 * Keeps a comment list sorted by a chosen column, sorting at construction and again only when a
 * caller asks for another non-empty column. Ties are broken by id, and checkSortBy is a separate
 * static check that accepts only id, dateCreated, objectId and transactionId.
 */
package com.galroto.ctf.rest.foundation;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.server.services.comment.CommentList;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.InvalidColumnNameException;

import java.util.Map;

public class SortableCommentList {

    private String sortBy;
    private CommentList commentList;

    public SortableCommentList(String sortBy, CommentList commentList) {
        this.sortBy = sortBy;
        this.commentList = commentList;
        sort();
    }

    /**
     * An empty argument or the current column returns the list as it is. A new column re-sorts it:
     * a list held by id and asked for dateCreated is sorted by dateCreated, then by id.
     */
    public CommentList getCommentList(String sortBy){
        if (!StringUtil.isEmpty(sortBy) && !this.sortBy.equals(sortBy)){
            this.sortBy = sortBy;
            sort();
        }
        return this.commentList;
    }

    public String getSortby(){
        return sortBy;
    }


    public boolean isListFor(Map<String, String> parameters) {
        return true;
    }

    private void sort() {
        DataListSorter sorter = new DataListSorter();
        DataListComparator sortByComparator = new ColumnComparator(sortBy, true);
        sorter.addComparator(sortByComparator);
        // Skipped when sorting by id itself, since a second id comparator could never break a tie.
        if (!sortBy.equals("id")) {
            DataListComparator idComparator = new ColumnComparator("id", true);
            sorter.addComparator(idComparator);
        }
        sorter.sort(commentList);
    }

    public static void checkSortBy(String sortBy) throws SfSystemException{
        if (StringUtil.isEmpty(sortBy) ||
            !( sortBy.equals("id") ||
               sortBy.equals("dateCreated") ||
               sortBy.equals("objectId") ||
               sortBy.equals("transactionId")
             )){
            throw new InvalidColumnNameException(sortBy);
        }
    }
}
