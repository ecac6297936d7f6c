package com.jalvinex.sf.client.uiframework;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.HtmlSanitizer;
import com.jalvinex.sf.customization.tools.ToolManager;
import com.jalvinex.sf.customization.widgets.UIWidget;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

/**
 * Base for implementing JSP components using Velocity Templates.
 * Subclasses can override the initializeContext method to populate the Velocity
 * Context with the correct objects.  Then invoke the getHtml method to get
 * the HTML.
 * 
 * There are two ways to use this class. (The make method is preferred).
 * <pre>
 * Way 1 (Push). 
 * 1. Get SF framework to auto-populate Context w/ your object and styles
 * TemplatedWidget.makeTemplatedWidget("foo", <some object>, "your_template_path");
 *
 * 2. In your JSP, render the generated markup:    
 * ${foo}
 *
 * Way 2.  (You hard-wire your Context and get HTML explicitly).
 * 1. Create a context that holds your object and styles
 * Template t = Velocity.getTemplate("your_template_path");
 * TemplatedWidget foo = new TemplatedWidget("foo", <some object>, t);
 * 
 * 2. In your JSP, render the generated markup:    
 * ${foo.html}
 * </pre>
 *
 * Note that the TemplatedWidget is immutable once constructed.
 *
 *
 */
public class TemplatedWidget  implements UIWidget{

    private String mWidgetName;
    private Object mWidgetData;

    private Template mTemplate;

    private static Logger smLogger = Logger.getLogger(TemplatedWidget.class);

    /**
     * Creates a widget for the given template and stores it, together with its data,
     * as attributes of the current request.
     * 
     * @param widgetName - The name of the widget.
     * @param widgetData - The object that is going to rendered using this widget.
     * @param templatePath - the path of the template that will be looked up in the 
     * templates root.
     */
    public static void makeTemplatedWidget(String widgetName, Object widgetData, String templatePath) {
        // The template is loaded here, so a bad path fails when the widget is made, not when it
        // renders. The widget is stored under widgetName and its data under widgetName + "Data",
        // for example "foo" and "fooData".
        Template template = TemplateManager.getTemplate(templatePath);
        TemplatedWidget templatedWidget = new TemplatedWidget(widgetName, widgetData, template);
        HttpServletRequest request = SfActionServlet.getRequest(); 
        request.setAttribute(widgetName, templatedWidget);
        request.setAttribute(widgetName + "Data", widgetData);
    }

    /**
     * This leaves name, data and template null. Subclasses built this way must override
     * getTemplate, because getHtml merges whatever getTemplate returns.
     */
    public TemplatedWidget() {
        this.mWidgetName = null;
        this.mWidgetData = null;
        this.mTemplate = null;
    }

    public TemplatedWidget(String widgetName, Object widgetData, Template template){
        this.mWidgetName = widgetName;
        this.mWidgetData = widgetData;
        this.mTemplate = template;
    }

    @Override
    public String getHtml(){
        // A fresh context is built on every call, so no values carry over between renders.
        // toString calls this too, so printing the widget renders it.
        Template template = getTemplate();
        VelocityContext context = new VelocityContext();

        HttpServletRequest request = SfActionServlet.getRequest();
        String requestURI = SfActionServlet.getRequestURI();
        
        // Defaults go in first so a subclass's initializeContext can overwrite any of their keys.
        initializeDefaultContext(context, request, requestURI);
        initializeContext(context);

        // this is the output from the template merge
        StringWriter writer = new StringWriter();

        try{
            // A merge failure is logged and rethrown unchecked, which stops the surrounding page
            // from rendering.
            template.merge(context, writer);
        }
        catch (Exception e){
            String message = "Failure processing Velocity template " + template.getName();
            smLogger.error(message + "For details look in velocity.log" + e);
            throw new RuntimeException(message + " Unable to render widget", e);
        }

        return writer.toString();
    }

    /**
     * Override to build a different context
     * @param   context
     */
    public void initializeContext(Context context){
    }

    /**
     * Populate the default Velocity Context with objects that are commonly used in templates 
     * across the app.
     * @param context VelocityContext
     */
    private void initializeDefaultContext(Context context, HttpServletRequest request, String requestURI) {
        context.put("IMAGE_ROOT", TemplateManager.IMAGE_ROOT);

        // add tools to the context, if there is an actual request; that is,
        // SfActionServlet.getRequest() is non-null.
        if (request != null)  {
            ToolManager.addTools(context, request, requestURI);
        }
        // The widget data is reachable in the template under the widget's own name, for example
        // $foo for a widget named foo.
        context.put(mWidgetName, this.mWidgetData);
    }

    protected Template getTemplate() {
       return mTemplate;
    }

    @Override
    public String toString() {
        return getHtml();
    }


    /**
     * This methods checks if there is a broadcast message that should be displayed
     * and inserts it into the request variable for the VM template.
     * @param context
     * @param request
     */
    protected void checkBroadcastMessage(Context context, HttpServletRequest request){
        // The showBroadcastMessage attribute is set only for a non-empty message. The request
        // itself is always put into the context as "request".
        String broadcastMessage = ServiceUtil.getCoreService().getBroadcastMessage("BROADCAST_MESSAGE",new UserSessionKey[] { SessionManager.getUserSessionKey(request) });
        if ( !StringUtil.isEmpty(broadcastMessage) ) {
            // The message is sanitized so that it never contains HTML tags which
            // are not allowed.
            request.setAttribute("showBroadcastMessage",HtmlSanitizer.sanitize(broadcastMessage));
        }

        context.put("request",request);
    }
}
