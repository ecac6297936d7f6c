package com.jalvinex.sf.server.services.docman;

/**
 * A list of document versions with their details arranged for a folder, one {@link
 * DocumentDetailArrangedRow} per version: the columns of a {@link DocumentDetailList}, and the
 * values of all flexible fields by field name (the "flexFields" column, filled by the post
 * processor of the query).
 *
 * @param <T> the row class
 */
public class DocumentDetailArrangedList<T> extends DocumentDetailList<T> {

    private static final long serialVersionUID = -4302166170282366553L;
}
