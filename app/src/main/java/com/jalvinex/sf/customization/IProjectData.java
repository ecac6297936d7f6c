package com.jalvinex.sf.customization;

/**
 * The data of a project that the pages and their customizations may read.
 */
public interface IProjectData {

    /**
     * @return the title of the project
     */
    String getTitle();
}
