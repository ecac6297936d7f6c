/*
 * Holds one chart data point pairing a priority with a count of items. Equality and hashing use
 * the priority alone, so a set or map keyed on these points keeps one entry per priority. Both
 * values are stored as Number and narrowed when read.
 */
package com.galroto.ctf.dataobject.chart;

import java.io.Serializable;

public class OpenByPriorityDataPoint implements Serializable
{

    private static final long serialVersionUID = -2568013591218949327L;

    private Number priority;

    private Number count;

    public OpenByPriorityDataPoint()
    {
    }

    /**
     * Stores the given Number objects as passed. The getters read them with intValue and
     * longValue, so neither may be null at that point.
     */
    public OpenByPriorityDataPoint(Number priority, Number count)
    {
        this.priority = priority;
        this.count = count;
    }

    /**
     * @return the priority
     */
    public int getPriority()
    {
        return this.priority.intValue();
    }

    /**
     * @param priority
     *            the priority to set
     */
    public void setPriority(Number priority)
    {
        this.priority = priority;
    }

    /**
     * @return the count
     */
    public long getCount()
    {
        return count.longValue();
    }

    /**
     * @param count
     *            the count to set
     */
    public void setCount(Number count)
    {
        this.count = count;
    }

    @Override
    public String toString()
    {
        return "OpenByPriorityDataPoint [priority=" + priority + ", count=" + count + "]";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Only the truncated priority feeds the hash, which matches equals; a priority of 3 gives
        // 31 * 1 + 3 = 34.
        result = prime * result + priority.intValue();
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        OpenByPriorityDataPoint other = (OpenByPriorityDataPoint) obj;
        // Compares int values, so a priority of 2.7 held as a Double equals a priority of 2 held
        // as an Integer; counts are never compared.
        if (priority.intValue() != other.priority.intValue())
        {
            return false;
        }
        return true;
    }

}
