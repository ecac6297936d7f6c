package com.galroto.ctf.attachment.service;

/**
 * Remote business interface of the AttachmentServiceImpl session bean; it offers the same methods as the
 * local view {@link AttachmentService}.
 */
public interface AttachmentServiceRemote extends AttachmentService {
}
