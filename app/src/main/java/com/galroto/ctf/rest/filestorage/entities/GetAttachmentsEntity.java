/*
 * Turns a list of attachment records into an unpaged collection entity. Each record is converted
 * by GetAttachmentEntity.fromAttachmentRow with the same resource version, and the order of the
 * list is kept.
 */
package com.galroto.ctf.rest.filestorage.entities;

import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@ApiModel(value = "Collection of attachments")
@EntityVersion(1)
public class GetAttachmentsEntity extends UnpagedEntityCollection<GetAttachmentEntity> {

    /**
     * An empty list gives an empty collection, and a null list throws NullPointerException in the
     * loop. A version other than 1 throws IllegalArgumentException only when the list has at least
     * one element, because the check runs per element.
     */
    public static GetAttachmentsEntity fromAttachmentList(List<AttachmentData> attachmentList, int resourceVersion) {
        List<GetAttachmentEntity> entityList = new ArrayList<GetAttachmentEntity>();
    
        for (AttachmentData ar : attachmentList) {
            GetAttachmentEntity entity = GetAttachmentEntity.fromAttachmentRow(ar, resourceVersion);
            entityList.add(entity);
        }
    
        return new GetAttachmentsEntity(entityList);
    }

    public GetAttachmentsEntity(Collection<GetAttachmentEntity> items) {
        super(items);
    }

}
