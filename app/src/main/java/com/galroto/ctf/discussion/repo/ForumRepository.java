package com.galroto.ctf.discussion.repo;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.discussion.model.Forum;
import com.jalvinex.sf.server.types.FolderPath;

/**
 *
 * @see BaseRepository
 */
public interface ForumRepository extends BaseRepository<Forum> {

  /**
   * This method find a discussion forum given its list name
   *
   * @param listName The list name
   * @param projectPath The project path
   * @return The {@link Forum} found
   */
  public Forum findByListName(String listName, String projectPath);

  /**
   * Create the discussion forum
   * @param parentFolderPath
   * @param name
   * @param listName
   * @param title
   * @param description
   * @param listEnabled
   * @param prefix
   * @param messageSize
   * @param footer
   * @param type
   * @param isPrivate
   * @param replyTo
   * @param emailPosting
   * @param emailMonitoring
   * @param webPosting
   * @param captcha
   * @return The created {@link Forum}
   */
  public Forum create(final FolderPath parentFolderPath, final String name, final String listName,
                      final String title, final String description,
                      final boolean listEnabled, final String prefix, final int messageSize,
                      final String footer, final String type, final boolean isPrivate,
                      final String replyTo, final int emailPosting, final int emailMonitoring,
                      final int webPosting, final String captcha);

}
