package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.docman.controller.FolderLayoutController;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;

import io.swagger.annotations.ApiModel;

import java.util.Collection;
import java.util.List;

@ApiModel(value="ListFolderLayout", description="Model to describe the folder layout list")
@EntityVersion(1)
public class ListFolderLayoutEntity extends UnpagedEntityCollection<GetFolderLayoutEntity>{
    
    public ListFolderLayoutEntity(Collection<GetFolderLayoutEntity> items){
        super(items);
    }

    /**
     * Creates a list of entity from list of FolderLayouts
     * @param items - folder layout entities
     * @param folderId - folder id used for the self link
     * @return the list entity
     */
    public static ListFolderLayoutEntity fromFolderLayoutEntityList(List<GetFolderLayoutEntity> items, String folderId){
        ListFolderLayoutEntity entities = new ListFolderLayoutEntity(items);
        entities.getLinks().addSelf(Link.toMethod(FolderLayoutController.class, "getFolderLayout", folderId));
        return entities;
    }

}
