/*
 * Wraps the recent-object history list. Its JSON form comes from the custom serializer named on
 * the class, not from Jackson's default bean mapping.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

@JsonSerialize(using = ListMyEditedHistoryResponseSerializer.class)
public class ListMyEditedHistoryResponse {

    private List<HistoryElement> mHistoryElements;

    public List<HistoryElement> getHistoryElements() {
        return mHistoryElements;
    }

    public void setHistoryElements(List<HistoryElement> historyElements) {
        mHistoryElements = historyElements;
    }

}
