package com.jalvinex.sf.server.services.tracker;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.ItemKey;

/**
 * Thrown when a rank number of an item would leave the range of ranks (a long that wrapped past its
 * largest value), so the items of the planning folder must be ranked anew.
 */
public class OverflowRankException extends SfApplicationException {

    private static final long serialVersionUID = 3648970146893958572L;

    private static final String CODE_RANK_OVERFLOW = "Rank out of range: ";

    /**
     * @param itemId the ranked item
     * @param rank the rank it would get
     */
    public OverflowRankException(ItemKey itemId, long rank) {
        this(itemId == null ? null : itemId.getGuid(), rank);
    }

    /**
     * @param itemId the id of the ranked item
     * @param rank the rank it would get
     */
    public OverflowRankException(String itemId, long rank) {
        super(CODE_RANK_OVERFLOW + rank + " (item " + itemId + ")");
    }
}
