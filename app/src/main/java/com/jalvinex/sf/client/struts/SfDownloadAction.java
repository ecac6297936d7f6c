package com.jalvinex.sf.client.struts;

import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts Action which makes it easy to download any file.
 * <p/>
 * To use this action in your struts-config.xml:
 * <pre>
 *   &lt;action-mappings&gt;
 *          &lt;action
 *              name="MY_FORM"
 *              path="/dummy"
 *              scope="session"
 *              type="com.mycompany.myproject.MyDownloadAction"
 *              parameter="mycontentDirectory" /&gt;
 *   &lt;/action-mappings&gt;
 * </pre>
 */
public abstract class SfDownloadAction
  extends AbstractAction
{
  /**
   * Each read copies at most 4096 bytes.
   */
  protected static final int DEFAULT_BUFFER_SIZE = 4 * 1024;

  /**
   * Interface to describe the information returned for a download.
   */
  public interface StreamInfo
  {
    /**
     * Gets the content type of this stream.
     *
     * @return the content type.
     */
    String getContentType();

    /**
     * Gets an input stream for this file.
     *
     * @return the input stream.
     * @throws IOException if there is an error getting the stream
     */
    InputStream getInputStream()
      throws IOException;
  }

  /**
   * Endpoints should implement this method to determine the information about the stream.
   *
   * @param mapping  The ActionMapping used to select this instance
   * @param form     The optional ActionForm bean for this request (if any)
   * @param request  The HTTP request we are processing
   * @param response The HTTP response we are creating
   * @return the stream information for the download
   * @throws RBACPermissionDeniedException if permission is denied on the action
   */
  public abstract StreamInfo getStreamInfo(ActionMapping mapping,
                                           ActionForm form,
                                           HttpServletRequest request,
                                           HttpServletResponse response)
    throws RBACPermissionDeniedException;

  /**
   * Returns the buffer size to use when copying chunks through memory.
   *
   * @return the buffer size
   */
  protected int getBufferSize()
  {
    // Subclasses may override this. copy allocates one buffer of this size on every call.
    return DEFAULT_BUFFER_SIZE;
  }

  @Override
  public ActionForward protectedExecute(ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response)
    throws RBACPermissionDeniedException
  {
    InputStream is = null;
    try
    {
      // RBACPermissionDeniedException from here propagates to the caller. An IOException from
      // opening or copying the stream leads to the "error" forward instead.
      StreamInfo streamInfo = getStreamInfo(mapping, form, request, response);
      String contentType = streamInfo.getContentType();
      is = streamInfo.getInputStream();
      response.setContentType(contentType);
      copy(is, response.getOutputStream());
      // Returning null tells Struts the response has already been written, so no forward follows.
      return null;
    }
    catch (IOException ioe)
    {
      // Just return error
    }
    finally
    {
      // A return inside finally overrides the earlier return null. A failed close after a complete
      // copy therefore still yields "error".
      try
      {
        if (is != null)
        {
          is.close();
        }
      }
      catch (IOException ioe)
      {
        return findForward(mapping, "error");
      }
      catch (Exception e)
      {
        return findForward(mapping, "error");
      }
    }
    // This is reached only after an IOException was caught above.
    return findForward(mapping, "error");
  }

  /**
   * Copy the contents of the specified input stream to the specified output stream, and return the number of bytes
   * copied.
   *
   * @param input  <code>InputStream</code> to read from
   * @param output <code>OutputStream</code> to write to
   * @return the number of bytes copied
   * @throws IOException if an input/output error occurs
   */
  public int copy(InputStream input, OutputStream output)
    throws IOException
  {
    byte[] buffer = new byte[getBufferSize()];
    int count = 0;
    int n = 0;
    // read returns -1 at end of stream. Only n bytes are written because the last chunk may be
    // partial; for example, 10000 bytes go out as 4096, 4096 and 1808.
    while (-1 != (n = input.read(buffer)))
    {
      output.write(buffer, 0, n);
      count += n;
    }
    return count;
  }

  /**
   * Pairs a fixed content type with a file on disk.
   */
  public static class FileStreamInfo
    implements StreamInfo
  {
    private String mContentType;
    private File mFile;

    public FileStreamInfo(String contentType,
                          File file)
    {
      mContentType = contentType;
      mFile = file;
    }

    @Override
    public String getContentType()
    {
      return mContentType;
    }

    @Override
    public InputStream getInputStream()
      throws IOException
    {
      // A new stream is opened on every call, and the caller must close it; protectedExecute does.
      FileInputStream fis = new FileInputStream(mFile);
      return new BufferedInputStream(fis);
    }
  }
}
