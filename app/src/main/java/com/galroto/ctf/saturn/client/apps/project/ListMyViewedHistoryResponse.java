/*
 * Carries viewed-history elements; its registered serializer writes them as a plain JSON array,
 * not as an object.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

@JsonSerialize(using = ListMyViewedHistoryResponseSerializer.class)
public class ListMyViewedHistoryResponse
{
   /**
    * Set to an empty list by ListMyViewedHistory before it is filled.
    */
   private List<HistoryElement> mHistoryElements;

   public List<HistoryElement> getHistoryElements()
   {
      return mHistoryElements;
   }

   public void setHistoryElements(final List<HistoryElement> historyElements)
   {
      mHistoryElements = historyElements;
   }
}
