package com.galroto.ctf.discussion.repo;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.discussion.model.MimePart;
import com.jalvinex.sf.server.types.MimePartKey;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.StoredFileKey;

/**
 *
 * @see BaseRepository
 */
public interface MimePartRepository extends BaseRepository<MimePart> {
  /**
   * Create the mimePart and save it in the DB
   *
   * @param parentMimeKey the parent mime key
   * @param postKey the post key
   * @param isMultipart if this is a multipart entity
   * @param isPrimary if this is a primary entity
   * @param header the headers
   * @param mimeType the mime type
   * @param fileKey the file key
   *
   * @return the mime part
   */
  public MimePart create(final MimePartKey parentMimeKey, final PostKey postKey,
                         final boolean isMultipart, final boolean isPrimary, final String header,
                         final String mimeType,
                         final StoredFileKey fileKey);

  /**
   * Removes a mimePart and all its children from the database
   *
   * @param mimePart
   */
  public void remove(MimePart mimePart);
}
