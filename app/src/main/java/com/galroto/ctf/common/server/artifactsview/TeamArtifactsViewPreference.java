package com.galroto.ctf.common.server.artifactsview;

/**
 * A saved view of the team artifacts list: the columns shown and the sort order, private to a
 * user or shared.
 */
public interface TeamArtifactsViewPreference {

    int getSurrogateId();

    String getName();

    /**
     * @return the surrogate id of the user who owns the view
     */
    int getUserSurrogateId();

    /**
     * @return the columns shown, comma separated
     */
    String getVisibleColumns();

    void setVisibleColumns(String visibleColumns);

    /**
     * @return the sort columns, comma separated
     */
    String getSortColumns();

    void setSortColumns(String sortColumns);

    /**
     * @return the sort orders of the sort columns, comma separated
     */
    String getSortOrders();

    void setSortOrders(String sortOrders);

    boolean isDefaultPreference();

    void setDefaultPreference(boolean defaultPreference);

    boolean isShared();

    void setShared(boolean shared);
}
