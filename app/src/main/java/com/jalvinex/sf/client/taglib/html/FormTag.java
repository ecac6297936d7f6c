package com.jalvinex.sf.client.taglib.html;

/**
 * The form tag of the application's html tag library. It renders a form like the Struts form
 * tag; tags nested in it (for example the user picker of {@link TextTag}) find it with
 * findAncestorWithClass and read its styleId, which names the form on the page.
 */
public class FormTag extends org.apache.struts.taglib.html.FormTag
{

   private static final long serialVersionUID = -2190637640802353283L;
}
