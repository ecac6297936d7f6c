package com.jalvinex.sf.client.uiframework;

import com.galroto.ctf.base.SfSystemException;

import java.io.File;

import org.apache.velocity.Template;
import org.apache.velocity.app.Velocity;

/**
 * Class to manage access to all the templates used to render our widgets.
 * Currently we cache templates internally provided by the Velocity runtime.
 *
 */
public class TemplateManager {

    public static final String IMAGE_ROOT = "/sf-images";
    public static final String TEMPLATE_BASE_PATH = "templates";

    /**
     * Get a template from cache, else compile from disk
     * @param templatePath - template path
     * @return Template
     * @throws SfSystemException during any template get error
     */
    public static Template getTemplate(String templatePath){
        try{
            // The name is placed under the templates root with the platform separator; for
            // example, "menu_bar.vm" becomes "templates/menu_bar.vm" on Unix.
            return Velocity.getTemplate(TEMPLATE_BASE_PATH + File.separator + templatePath);
        }
        catch (Exception e){
            // Every load failure, including a missing template, surfaces as an unchecked
            // SfSystemException carrying the requested name.
            throw new SfSystemException("Unable to load template: " + templatePath, e);
        }
    }

}
