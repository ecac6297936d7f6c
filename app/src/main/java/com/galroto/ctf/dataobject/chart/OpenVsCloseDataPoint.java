/*
 * Holds one chart data point pairing a status class string with a count. Equality and hashing use
 * only the status class, so two points for the same status class with different counts are equal.
 * The count is kept as a Number and read back as a long.
 */
package com.galroto.ctf.dataobject.chart;

import java.io.Serializable;

public class OpenVsCloseDataPoint implements Serializable {

    private static final long serialVersionUID = 8596695120655508332L;

    private String statusClass;
    
    private Number count;

    public OpenVsCloseDataPoint() {
    }

    public OpenVsCloseDataPoint(String statusClass, Number count) {
        this.statusClass = statusClass;
        this.count = count;
    }

    /**
     * @return the statusClass
     */
    public String getStatusClass() {
        return statusClass;
    }

    /**
     * @param statusClass the statusClass to set
     */
    public void setStatusClass(String statusClass) {
        this.statusClass = statusClass;
    }

    /**
     * @return the count
     */
    public long getCount() {
        // Narrows the stored Number with longValue, so a point made with the no-argument
        // constructor needs setCount before this is called.
        return count.longValue();
    }

    /**
     * @param count the count to set
     */
    public void setCount(Number count) {
        this.count = count;
    }
    
    @Override
    public String toString() {
        return "OpenByPriorityDataPoint [statusClass=" + statusClass + ", count=" + count + "]";
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null status class hashes to 31 * 1 + 0 = 31; otherwise the String hash of the status
        // class is added to 31.
        result = prime * result + ((statusClass == null) ? 0 : statusClass.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        OpenVsCloseDataPoint other = (OpenVsCloseDataPoint) obj;
        // Two null status classes count as equal; a null one and a non-null one do not.
        if (statusClass == null) {
            if (other.statusClass != null)
                return false;
        } else if (!statusClass.equals(other.statusClass))
            return false;
        return true;
    }
    
}
