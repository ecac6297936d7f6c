package com.jalvinex.sf.client.common;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.VersionedObject;

import java.util.StringTokenizer;

/**
 * Constants for commonly used reserved parameters.
 */
public interface ReservedParams
{
  /**
   * String value used to access information related to a project.
   */
  String PROJECT_KEY = "_project";

  /**
   * String value used to access information related to a folder within the project.
   */
  String FOLDER_KEY = "_folder";

  /**
   * String value used to access information related to an item within the project.
   */
  String ITEM_KEY = "_item";

  /**
   * String value used to access information related to an item within the project.
   */
  String ITEM_DATA = "_data";

  /**
   * reserved parameter for pagination of explorers.
   */
  String PAGE_NUMBER = "_pagenum";

  /**
   * reserved parameter for pagination of explorers.
   */
  String PAGE_SIZE = "_pagesize";

  /**
   * reserved parameter string for the clipboard.
   */
  String CLIPBOARD = "_clipboard";

  /**
   * Reserved parameter string for Cut action.
   */
  String ACTION_CUT = "Cut";

  /**
   * Reserved parameter string for Copy action.
   */
  String ACTION_COPY = "Copy";

  /**
   * Reserved parameter string for Paste action.
   */
  String ACTION_PASTE = "Paste";

  /**
   * Reserved parameter string for Delete action.
   */
  String ACTION_DELETE = "Delete";

  /**
   * Internationalized error message for paste to an invalid target.
   */
  String INVALID_PASTE_LOCATION = "error.paste.invalid-location";

  /**
   * Move Action
   */
  String MOVE_ACTION = "moveAction";

  /**
   * sourceKey
   */
  String SOURCE_KEY = "sourceKey";

  String ASSOCIATION_LIST = "associationList";

  String NUM_ASSOCIATIONS = "numAssociations";

  /**
   * permission to add the association
   */
  String CAN_ADD_ASSOCIATION = "canAddAssociation";

  /**
   * list of file folders
   */
  String ATTACHMENT_LIST = "attachmentList";

  String NUM_ATTACHMENTS = "numAttachments";

  String AUDIT_LIST = "auditList";

  String PENDING_REQUESTS = "numPendingRequests";

  /**
   * Used if webmin is attempting to view the audit history of an item
   */
  String OBJECT_ID = "objid";

  /**
   * Contains the data object that is being audited.
   */
  String AUDIT_OBJECT = "auditObject";

  /**
   * Used to differentiate between a quick jump to an object and
   * loading of an object for other business reasons.
   */
  String QUICK_JUMP = "quickJump";

  /**
   * Convert a specified path to an object key.
   * @param sessionKey The user session key (required by the core service API)
   * @param path The object path.
   * @return The object key.
   * @throws com.galroto.ctf.common.exceptions.NoSuchObjectException if no object can be found for the specified
   * String.
   */
  static ObjectKey getSpecifiedObjectKey(UserSessionKey sessionKey, String path)
      throws NoSuchObjectException
  {
    // Accepts project, project/folder or project/folder/item, optionally followed by /version. A
    // single token may also be an object id. Example: "p/f/i/3" resolves item i in folder f of
    // project p, then version 3 of it.
    String mainPath = path;
    int version = -1;

    // Handle versioned object.
    // First, see if there is a slash in the version indicated, and the following string is an integer.
    int lastSlash = path.lastIndexOf('/');
    // Only an all-digit last segment is taken as a version. So in "p/f/42" the 42 is read as a
    // version of folder f, not as an item.
    if(lastSlash != -1)
    {
      String versionString = path.substring(lastSlash + 1);
      if(versionString != null && versionString.length() != 0 && isInteger(versionString))
      {
        // The value looks like a version.
        version = Integer.parseInt(versionString);
        mainPath = path.substring(0, lastSlash);
      }
    }


    ObjectKey objectKey = null;
    Path objectPath = null;

    // Check for existence of the root level project.
    StringTokenizer tokenizer = new StringTokenizer(mainPath, "/");
    int numTokens = tokenizer.countTokens();
    // A single token is first looked up as an object id; if that lookup throws, it is treated as a
    // project name.
    if(numTokens == 1)
    {
      String projectName = tokenizer.nextToken();
      try
      {
        objectKey = ServiceUtil.getCoreService().getObjectKey(projectName, new UserSessionKey[]{sessionKey});
      }
      catch(Exception ex)
      {
        // Must not have been a guid - might be a path.
        objectPath = new ProjectPath(projectName);
      }
    }
    else if(numTokens == 2)
    {
      // Might be a folder reference.
      String projectName = tokenizer.nextToken();
      String folderName = tokenizer.nextToken();
      objectPath = new FolderPath(projectName, folderName);
    }
    else if(numTokens == 3)
    {
      // Might be an item reference.
      String projectName = tokenizer.nextToken();
      String folderName = tokenizer.nextToken();
      String itemName = tokenizer.nextToken();
      objectPath = new ItemPath(projectName, folderName, itemName);
    }
    else
    {
      // Zero tokens (an empty string or "/") or more than three cannot be resolved.
      throw new NoSuchObjectException(path);
    }

    // Existence is checked first so that an unknown path raises NoSuchObjectException carrying the
    // caller's string.
    if(objectKey == null)
    {
      // Not a guid.  Try to get by path.
      if(!ServiceUtil.getCoreService().doesObjectExist(objectPath, new UserSessionKey[]{sessionKey}))
      {
        throw new NoSuchObjectException(path);
      }
      objectKey = ServiceUtil.getCoreService().getObjectKey(objectPath, new UserSessionKey[]{sessionKey});
    }

    // With no version, or version 0, the unversioned key is returned.
    if(version > 0)
    {
      VersionedObject versionedObject = new VersionedObject(objectKey, version);
      objectKey = ServiceUtil.getCoreService().getVersionedObjectKey(versionedObject,
                                                                     new UserSessionKey[]{sessionKey});
    }
    return objectKey;
  }

  /**
   * Returns true for an empty string, so callers must check the length first, as
   * getSpecifiedObjectKey does.
   */
  static boolean isInteger(String str)
  {
    char[] ch = str.toCharArray();
    for(int i = 0; i < ch.length; i++)
    {
      char c = ch[i];
      if(!Character.isDigit(c))
      {
        return false;
      }

    }
    return true;
  }

}
