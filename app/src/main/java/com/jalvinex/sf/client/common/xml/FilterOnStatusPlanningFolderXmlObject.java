/*
 * Holds one flag that JAXB binds to the root element planning_folders_filter_on_status with child
 * filter_active; the no-argument constructor lets JAXB create it when unmarshalling.
 */
package com.jalvinex.sf.client.common.xml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "planning_folders_filter_on_status")
public class FilterOnStatusPlanningFolderXmlObject
{
    private boolean mFilterActive;

    public FilterOnStatusPlanningFolderXmlObject()
    {

    }

    public void setFilterActive(final boolean preference)
    {
        this.mFilterActive = preference;
    }

    @XmlElement(name = "filter_active")
    public boolean isFilterActive()
    {
        return mFilterActive;
    }
}
