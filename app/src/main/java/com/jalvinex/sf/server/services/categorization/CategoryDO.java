package com.jalvinex.sf.server.services.categorization;

import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.types.CategoryKey;

/**
 * Data object of a project category: a folder of the site's categorization tree that projects are
 * linked to.
 */
public class CategoryDO extends FolderDO {

    private static final long serialVersionUID = 2057027883054386460L;

    /**
     * @return the key of the category
     */
    @Override
    public CategoryKey key() {
        return (CategoryKey) getId();
    }
}
