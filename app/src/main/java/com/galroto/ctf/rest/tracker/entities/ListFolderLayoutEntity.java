/*
 * Wraps an already built list of folder layout entities in an unpaged collection for one tracker.
 * No conversion happens here. The factory method only adds a self link to the getFolderLayout
 * method of FolderLayoutController, built with the given tracker id, and that is the collection's
 * only link.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.galroto.ctf.rest.tracker.controller.FolderLayoutController;

import io.swagger.annotations.ApiModel;

import java.util.Collection;
import java.util.List;

@ApiModel(value = "ListFolderLayout", description = "Model to describe the folder layout list")
@EntityVersion(1)
public class ListFolderLayoutEntity extends UnpagedEntityCollection<GetFolderLayoutEntity> {

    public ListFolderLayoutEntity(Collection<GetFolderLayoutEntity> items) {
        super(items);
    }

    public static ListFolderLayoutEntity fromFolderLayoutEntityList(List<GetFolderLayoutEntity> items,
            String trackerId) {
        ListFolderLayoutEntity entities = new ListFolderLayoutEntity(items);
        entities.getLinks().addSelf(Link.toMethod(FolderLayoutController.class, "getFolderLayout", trackerId));
        return entities;
    }

}
