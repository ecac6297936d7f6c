/*
 * Wraps field entities in an unpaged collection and gives it a self link to the listing of all
 * fields in one folder.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.galroto.ctf.rest.tracker.controller.TrackerFieldController;

import io.swagger.annotations.ApiModel;

import java.util.Collection;
import java.util.List;

@ApiModel(value = "listFields", description = "Model to describe about list of field")
@EntityVersion(1)
public class GetFieldsEntity extends UnpagedEntityCollection<GetFieldEntity> {

  public GetFieldsEntity(Collection<GetFieldEntity> items) {
    super(items);
  }

  /**
   * The items go to the collection as given. folderId is used only for the self link, and
   * versionNumber plays no part in the result.
   */
  public static GetFieldsEntity fromFieldList(List<GetFieldEntity> items, String folderId, int versionNumber) {
      GetFieldsEntity entity = new GetFieldsEntity(items);
      entity.links.addSelf(Link.toMethod(TrackerFieldController.class, "getAllFields", folderId));
      return entity;
  }
}
