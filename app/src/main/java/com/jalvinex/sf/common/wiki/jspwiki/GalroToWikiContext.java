package com.jalvinex.sf.common.wiki.jspwiki;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiPageKey;

import java.util.Locale;

/**
 * Holds the information of the current request (session key, project path,
 * wiki item path, locale and so on) in ThreadLocal variables so that the
 * wiki providers can reach it.
 */
public class GalroToWikiContext {
    
    /**
     * Every value here belongs to the calling thread only. A pooled thread keeps its values until
     * clearAll() runs, so each request must end with clearAll().
     */
    private static ThreadLocal<ItemPath> smItemPath = new ThreadLocal<ItemPath>(); 
    private static ThreadLocal<UserSessionKey> smUserSessionKey = new ThreadLocal<UserSessionKey>();
    private static ThreadLocal<ProjectPath> smProjectPath = new ThreadLocal<ProjectPath>();
    private static ThreadLocal<String> smReferrerPageName = new ThreadLocal<String>();
    private static ThreadLocal<Locale> smLocale = new ThreadLocal<Locale>();
    private static ThreadLocal<String> smRequestURI = new ThreadLocal<String>();
    private static ThreadLocal<String> smFromURLKey = new ThreadLocal<String>();
    /**
     * A Boolean is used so that null can mean unset, which the getter reads as false.
     */
    private static ThreadLocal<Boolean> smWysiwygEditingRendereMode = new ThreadLocal<Boolean>();
    private static ThreadLocal<WikiPageDO> smCurrentWikiPage = new ThreadLocal<WikiPageDO>();
    private static ThreadLocal<String> smUserDisplayName = new ThreadLocal<String>();
    
    
    /**
     * Get the wiki item Path from the thread local object 
     * @return Wiki ItemPath
     */
    public static ItemPath getWikiItemPath(){
    	return smItemPath.get(); 
    }
    
    
    /**
     * Sets the GalroTo Wiki item path into a thread local object 
     * @param itemPath
     */
    public static void setWikiItemPath( ItemPath itemPath ){
    	smItemPath.set(itemPath);   
    }
    
    /**
     * Get the user session key from the thread local object
     * @return UserSessionKey 
     */
    public static UserSessionKey getSessionKey() {
    	return smUserSessionKey.get();
    }
    
    
    /**
     * Sets the user session key into a thread local object 
     * @param sessionKey
     */
    public static void setSessionKey(UserSessionKey sessionKey) {
        smUserSessionKey.set(sessionKey);
    }
    
   
    /**
    * sets the project path into a thread local object 
    * @param projectPath
    */
    public static void setProjectPath( ProjectPath projectPath ) {
        smProjectPath.set(projectPath);
    }
    
    /**
     * Get the project path from the thread local object 
     * @return ProjectPath
     */
    public static ProjectPath getProjectPath(){
    	return smProjectPath.get();
    }
    
    
    /**
     * set the wiki referrer page name 
     * @param referrerPage
     */
    public static void setReferrerPageName( String referrerPage ){
    	smReferrerPageName.set(referrerPage);
    }
    
    /**
     * get the wiki referrer page name from the thread local object.
     * @return referrerPage
     */
    public static String getReferrerPageName(){
    	return smReferrerPageName.get();
    }
    
    /**
     * Get the locale information for the current request
     * @return Locale
     */
    public static Locale getLocale() {
    	return smLocale.get();
    }
    
    /**
     * sets the locale information for the current request
     * @param locale
     */
    public static void setLocale(Locale locale) {
    	smLocale.set(locale);
    }

    /**
     * sets the RequestURI for the current request
     * @param uri
     */
    public static void setRequestURI(String uri){
    	smRequestURI.set(uri);
    }
    
    /**
     * get the RequestURI for the current request
     * @return uri
     */
    public static String getRequestURI(){
    	return smRequestURI.get();
    }
    
    /**
     * sets referrer target URL to handle branching back from forms 
     * @param fromUrlKey
     */
    public static void setFromURLKey(String fromUrlKey){
    	 smFromURLKey.set(fromUrlKey);
    }
    
    /**
     * Get the referrer target URL so that the form can branch back from
     * @return String
     */
    public static String getFromURLKey(){
    	return smFromURLKey.get();
    }
    
    /**
     * Set the wysiwyg editing render mode flag for the current request.
     * @param wysiwygEditingRendererMode
     */
    public static void setWysiwygEditingRendereMode(Boolean wysiwygEditingRendererMode){
        smWysiwygEditingRendereMode.set(wysiwygEditingRendererMode);
    }
    
    /**
     * Get the wysiwyg editing render mode flag.
     * @return the stored flag, or false if none is set
     */
    public static boolean getWysiwygEditingRendereMode(){
        Boolean mode = smWysiwygEditingRendereMode.get();
        if( mode != null){
            return mode;
        }else{
            return false;
        }
    }
    
    /**
     * Set the user name to be displayed in this request.
     * @param userName the user name to be used for display purposes within the request.
     */
    public static void setUserDisplayName( String userName ){
        smUserDisplayName.set(userName);
    }
    
    /**
     * Get the user name to be displayed in this request.
     * @return the user name to be used for display purposes within the request.
     */
    public static String getUserDisplayName(){
        return smUserDisplayName.get();
    }
    
    /**
     * Reset all thread local variables 
     */
    public static void clearAll(){
    	// Each entry is set to null rather than removed. The cached current page is cleared as
    	// well, otherwise the next request on this thread would get it.
    	setFromURLKey(null);
        setLocale(null);
    	setProjectPath(null);
        setReferrerPageName(null);
        setRequestURI(null);
        setSessionKey(null);
        setWikiItemPath(null);
        setWysiwygEditingRendereMode(null);
        smCurrentWikiPage.set(null);
        setUserDisplayName(null);
    }
    
    /**
     * Get the current WikiPageDO stored in the ThreadLocal; if none is stored,
     * it is loaded from the wiki item path and cached.
     * @return the current WikiPageDO, or null if it cannot be obtained
     */
    public static WikiPageDO getCurrentWikiPage() {
    	
    	// The page is cached per thread. A null result is not cached, so every call retries the
    	// lookup.
    	WikiPageDO wikiPage = smCurrentWikiPage.get();
    	if(wikiPage == null){
    		UserSessionKey sessionKey = GalroToWikiContext.getSessionKey();
    		ItemPath wikiItemPath = GalroToWikiContext.getWikiItemPath();
    		// Without a wiki item path, null is returned and nothing is cached.
    		if(wikiItemPath != null) {
    			// The cast assumes the item path resolves to a wiki page key.
    			WikiPageKey wikiKey = (WikiPageKey) getCoreService().getObjectKey(wikiItemPath, new UserSessionKey[]{sessionKey});
    			try {
    				// A missing page or a denied permission is swallowed. Null is returned and
    				// nothing is cached.
    				wikiPage = ServiceUtil.getWikiService().getWikiPageData(wikiKey, new UserSessionKey[]{sessionKey});
    				smCurrentWikiPage.set(wikiPage);
    			} catch (NoSuchObjectException e) {
    			} catch (PermissionDeniedException e) {
    			} 
    		}
    	}
    	
    	return wikiPage;
    }
    
    private static CoreService getCoreService(){
    	return ServiceUtil.getCoreService();
    }
}
