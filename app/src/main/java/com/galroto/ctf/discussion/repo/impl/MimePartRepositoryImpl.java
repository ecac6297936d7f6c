/*
 * Creates MIME part records that belong to a post, optionally nested under a parent part and
 * optionally tied to a stored file. Each key is reduced to its GUID string before it is set on the
 * entity, which is then saved with the base create.
 */
package com.galroto.ctf.discussion.repo.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.discussion.model.MimePart;
import com.galroto.ctf.discussion.repo.MimePartRepository;
import com.jalvinex.sf.server.types.MimePartKey;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.StoredFileKey;

/**
 *
 * @see BaseRepositoryImpl
 */
public class MimePartRepositoryImpl extends BaseRepositoryImpl<MimePart> implements MimePartRepository {
  /**
   * Constructor of the repository
   */
  public MimePartRepositoryImpl() {
    super(MimePart.class);
  }

  /**
   * {@inheritDoc}
   */
  public MimePart create(final MimePartKey parentMimeKey, final PostKey postKey,
                         final boolean isMultipart, final boolean isPrimary, final String header,
                         final String mimeType,
                         final StoredFileKey fileKey) {
    final MimePart mimePart = new MimePart();

    // A null parent key leaves the parent id unset, giving a top-level part.
    if (parentMimeKey != null) {
      mimePart.setParentMimeId(parentMimeKey.getGuid());
    }
    // postKey is dereferenced without a null check, so it must not be null.
    mimePart.setPostId(postKey.getGuid());
    mimePart.setIsMultipart(isMultipart);
    mimePart.setIsPrimary(isPrimary);
    mimePart.setHeader(header);
    mimePart.setMimeType(mimeType);
    // A null file key leaves the file id unset.
    if(fileKey!=null){
      mimePart.setFileId(fileKey.getGuid());
    }

    super.create(mimePart);
    return mimePart;
  }
}
