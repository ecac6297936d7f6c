/*
 * Servlet that creates a new mass update progress object and stores it in the tracker session
 * cache group. It returns the generated cache key as its result and also sets that key as a
 * request attribute.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.client.apps.tracker.MassUpdateProgress;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/ctf-api/main/updateProgressCache")
public class UpdateProgressCache extends JSONServlet<Void, String> {
            
    private static final long serialVersionUID = 1L;

    @Inject
    private CoreService coreService;
    
    public UpdateProgressCache () {
        // Void input: this servlet reads nothing from the request body.
        super(Void.class);
    }
    
    @Override
    public String execute(
            HttpServletRequest req, HttpServletResponse resp, Void input, Session session) {
        // Starts at 0 under the name massUpdate; a new object and a new key are made on every
        // call.
        MassUpdateProgress updateProgress = new MassUpdateProgress(0, "massUpdate");
        String progressCacheKey = CacheManager.storeObject(CacheGroup.TRACKER_SESSION, 
                req, updateProgress);
        req.setAttribute("progressCacheKey", progressCacheKey);
        return progressCacheKey;
    }
    
}
