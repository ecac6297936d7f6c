package com.jalvinex.sf.server.services.core;

/**
 * A list of item ranks, as {@link ItemRankRow}s.
 */
public class ItemRankList extends CustomDataList<ItemRankRow> {

    private static final long serialVersionUID = -1359097776104297809L;
}
