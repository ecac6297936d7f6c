package com.jalvinex.sf.client.taglib.bean;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.LinkPluggableComponentFolderType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.struts.util.RequestUtils;
import org.apache.struts.util.ResponseUtils;

/**
 * This class is SF's custom message tag. After evaluating the real message string, which contains any parameters
 * the user specified in the tag, it checks to see if the message key is a pluggable component if is, then it calls
 * the Pluggable Platform service to retrieve the message.
 */
public class MessageTag
  extends org.apache.struts.taglib.bean.MessageTag
{
  private static final long serialVersionUID = 9075540236378914860L;

  // tag attribute values
  public static final String REQUIRED_FORMFIELD_SUFFIX_KEY = "form.formfield.requiredfield";
  public static final String FORMFIELD_SUFFIX_KEY = "form.formfield.suffix";
  public static final String REQUIRED_FORMFIELD = "required";
  public static final String OPTIONAL_FORMFIELD = "optional";

  // tag attributes
  private String mFormField = null;
  /**
   * This is an alternative to the arg0 to arg4 attributes. It is cleared in release.
   */
  private String[] mArgs;

  public String getFormfield()
  {
    return mFormField;
  }

  public void setFormfield(String formfield)
  {
    mFormField = formfield;
  }

  /**
   * Set the std. Struts <code>args</code> parameter on this tag.
   * @param args Args array
   * @exception JspException if the value of this parameter is not acceptable.
   */
  public void setArgs(String[] args)
    throws JspException
  {
    if (args != null && !"".equals(args))
    {
      mArgs = args;
    }
  }

  /**
   * Render the output message for this tag
   *
   * @throws JspException if there was a problem looking the message for the supplied key
   */
  @Override
  public int doStartTag()
    throws JspException
  {
    // Supplying both forms on the same tag is rejected rather than merged.
    if (mArgs != null && (getArg0() != null || getArg1() != null || getArg2() != null || getArg3() != null || getArg4() != null))
    {
      throw new JspException("You can only use either an 'args' attribute or the 'arg#' attributes");
    }
    if (mArgs != null)
    {
      // At most five arguments are allowed, matching the slots arg0 to arg4.
      if (mArgs.length > 5)
      {
        throw new JspException("You are only allowed to pass in 5 arguments to a message");
      }
      for (int i = 0; i < mArgs.length; i++)
      {
        String arg = mArgs[i];
        switch (i)
        {
          case 0:
            // Each element is copied into its arg slot; filterArgs HTML-filters the slots afterwards.
            setArg0(arg);
            break;
          case 1:
            setArg1(arg);
            break;
          case 2:
            setArg2(arg);
            break;
          case 3:
            setArg3(arg);
            break;
          case 4:
            setArg4(arg);
            break;
          default:
            // Unreachable because the length was limited to 5 above.
            throw new SfSystemException(); // can't get here
        }
      }
    }

    filterArgs();

    // Look up the requested bundle and message key
    String key = this.key;
    // Without a key attribute, the key comes from a bean lookup. A non-String value fails, and the
    // exception is saved on the page context.
    if (key == null)
    {
      Object value = RequestUtils.lookup(pageContext, name, property, scope);
      if (value == null || value instanceof String)
      {
        key = (String)value;
      }
      else
      {
        JspException e =
          new JspException(messages.getMessage("message.property", key));
        RequestUtils.saveException(pageContext, e);
        throw e;
      }
    }

    // There are always five slots, and unset arguments stay null.
    Object args[] = new Object[5];
    args[0] = arg0;
    args[1] = arg1;
    args[2] = arg2;
    args[3] = arg3;
    args[4] = arg4;

    // retrieve the message using the combination of key and locale
    Locale userLocale = RequestUtils.retrieveUserLocale(pageContext, localeKey);

    // If no bundle was specified use the package of the current module as the bundle.
    String messageBundle = getBundle();

    // With no bundle, or the Struts default, the module name is used instead. For example, module
    // "/tracker" gives bundle "tracker", and the default module "" gives "common".
    if (null == messageBundle || "org.apache.struts.action.MESSAGE".equals(messageBundle))
    {
      HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
      ServletContext serveletContex = pageContext.getServletContext();

      // The module is selected before getModuleName so the name reflects the current request.
      RequestUtils.selectModule(request, serveletContex);
      String moduleName = RequestUtils.getModuleName(request, serveletContex);

      if (moduleName.length() == 0)
      {
        messageBundle = "common";
      }
      else
      {
        messageBundle = moduleName.substring(1);
      }
    }

    String message = null;
    // This path handles keys starting with "l10n" when the bundle attribute is "pluggable",
    // ignoring case. arg0 carries the component id, and args.length is always 5 here.
    if (key.startsWith("l10n") && "pluggable".equalsIgnoreCase(bundle) && args.length > 0)
    {
      PluggableService pluggableComponent = ServiceUtil.getPluggableService();
      String id = (String)args[0];
      UserSessionKey sessionKey = RequestUtil.getUserSessionKey((HttpServletRequest)pageContext.getRequest());
      // Link ids, recognised by the link folder type prefix, are first resolved to the plug id.
      if (id.startsWith(LinkPluggableComponentFolderType.getType().getPrefix()))
      {
        try
        {
          id = pluggableComponent.getPlugIdByLinkId(id, new UserSessionKey[]{sessionKey});
        }
        catch (NoSuchObjectException e)
        {
          // pluggable component disappeared
          // we will send ???key(locale)???
          String unknown_resource_marker = "???";
          // For example, key "l10n.title" with locale en_US gives "???l10n.title(en_US)???". When
          // this is set, getLocalizedString is skipped.
          message = unknown_resource_marker + key + "(" + userLocale.toString() + ")" + unknown_resource_marker;
        }
      }
      message = message != null ?
                message :
                pluggableComponent.getLocalizedString(id, key, userLocale.getLanguage(), new UserSessionKey[]{sessionKey});
    }
    else
    {
      // All other keys are resolved through Localizer, using the module-derived bundle and all
      // five args.
      message = Localizer.getLocalizedApplicationString(key, args, messageBundle, userLocale);
    }

    if (message != null)
    {
      ResponseUtils.write(pageContext, message);

      // The form field suffix is written for any non-null formfield. The required marker is added
      // only when the value is "required"; "optional" gets just the suffix. A missing suffix
      // message throws.
      if (getFormfield() != null)
      {
        // append the form field suffix, and 'required' if required
        message = RequestUtils.message(pageContext, "common", localeKey, FORMFIELD_SUFFIX_KEY);
        if (message != null)
        {
          ResponseUtils.write(pageContext, message);
          if (getFormfield().equals(REQUIRED_FORMFIELD))
          {
            message = RequestUtils.message(pageContext, "common", localeKey, REQUIRED_FORMFIELD_SUFFIX_KEY);
            if (message != null)
            {
              ResponseUtils.write(pageContext, message);
            }
            else
            {
              JspException e =
                new JspException(messages.getMessage("message.message", key));
              RequestUtils.saveException(pageContext, e);
              throw e;
            }
          }
        }
        else
        {
          JspException e =
            new JspException(messages.getMessage("message.message", key));
          RequestUtils.saveException(pageContext, e);
          throw e;
        }
      }

      // The tag body is never evaluated.
      return (SKIP_BODY);
    }
    else
    {
      // A key that resolves to no message fails the page instead of rendering nothing.
      JspException e =
        new JspException(messages.getMessage("message.message", "\"" + key + "\""));
      RequestUtils.saveException(pageContext, e);
      throw e;
    }
  }

  /**
   * Clean up after processing this tag.
   *
   * @throws JspException indicates that there was a JSP exception while processing this tag.
   */
  @Override
  public int doEndTag()
    throws JspException
  {
    int result = super.doEndTag();
    // Tag instances may be reused, so per-use state is reset here to stop args or formfield from
    // carrying over.
    release();
    return result;
  }

  /**
   * Release all allocated resources.
   */
  @Override
  public void release()
  {
    super.release();
    mFormField = null;
    mArgs = null;
    setArg0(null);
    setArg1(null);
    setArg2(null);
    setArg3(null);
    setArg4(null);
  }

  // ------------------------------------------------------------- Private Methods

  /**
   * Filter all the non-null {@link #arg0}, {@link #arg1}, ... {@link #arg4}. This will filter
   * the tag's parameters and convert the unsafe HTML chars (&lt;, &gt; etc.) to their entity equivalents.
   */
  private void filterArgs()
    throws JspException
  {
    String string = null;

    // Escapes HTML special characters in each arg slot that is set.
    if (getArg0() != null)
    {
      setArg0(ResponseUtils.filter(getArg0()));
    }
    if (getArg1() != null)
    {
      setArg1(ResponseUtils.filter(getArg1()));
    }
    if (getArg2() != null)
    {
      setArg2(ResponseUtils.filter(getArg2()));
    }
    if (getArg3() != null)
    {
      setArg3(ResponseUtils.filter(getArg3()));
    }
    if (getArg4() != null)
    {
      setArg4(ResponseUtils.filter(getArg4()));
    }
  }
}
