package com.jalvinex.sf.client.common;

import com.jalvinex.sf.client.util.ItemHistoryManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

public class ExtendedCollectionUtils
{
  /**
   * Shrinks map to at most count entries. Without a comparator the highest keys are removed. With
   * one, values are ranked by it and those after the first count are removed through the map's
   * values view.
   */
  public static void trimTree(ConcurrentSkipListMap map, int count, Comparator comparator)
  {
    if (comparator == null)
    {
      while (map.size() > count)
      {
        map.remove(map.lastKey());
      }
    }
    else
    {
      Collection values = map.values();
      List orderedValues = new ArrayList(values);
      Collections.sort(orderedValues, comparator);
      // keep the first count values in comparator order, remove the rest from the map
      int removalCount = 1;
      for (Iterator iterator = orderedValues.iterator(); iterator.hasNext();)
      {
        Object o = iterator.next();
        if (removalCount > count)
        {
          values.remove(o);
        }
        removalCount++;
      }
    }
  }

  /**
   * Will only keep collection items that exist inside mapToCheck
   * @param collection
   * @param mapToCheck
   * @return
   */
  public static Collection eraseValues(Collection collection, final Map mapToCheck)
  {
    // Keeps items whose lookup in mapToCheck is non-null, so a key mapped to null counts as
    // absent.
    return (List)CollectionUtils.select(collection, new Predicate()
    {
      public boolean evaluate(Object o)
      {
        return mapToCheck.get(o) != null;
      }
    });
  }

  /**
   * Orders the newest creation time first, so trimTree with this comparator keeps the count most
   * recent entries. Entries with the same creation time are ordered by object key, so sorted sets
   * built with this comparator keep both.
   */
  public static class ItemHistoryManagerComparator
      implements Comparator
  {
    @Override
    public int compare(Object o1, Object o2)
    {
      ItemHistoryManager item1 = (ItemHistoryManager)o1;
      ItemHistoryManager item2 = (ItemHistoryManager)o2;
      int order = item2.getCreationTime().compareTo(item1.getCreationTime());
      return order != 0 ? order : item1.getObjectKey().compareTo(item2.getObjectKey());
    }
  }
}
