/*
 * Reacts to wiki page item events by passing the updated page data to the wiki helper bean, which
 * processes the page's references. The nested filter admits only create or update item events
 * whose update object is a wiki page, so the casts in notifyEvent rely on events having passed it.
 * Pages with no stored file are skipped.
 */
package com.jalvinex.sf.server.apps.wiki;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventFilterException;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Sets associations on WikiReference objects when wikipages are updated.
 */
public class WikiPageAssociationListener implements EventListener {

    public void notifyEvent(Event event) throws SfApplicationException {
        ItemEvent wikiEvent = (ItemEvent) event;
        WikiPageDO wikiPageData = (WikiPageDO) wikiEvent.getUpdateDO();
        
        // Do nothing if the page has no stored file.
        if (wikiPageData.getFileKey() == null )
        	return;

        getWikiHelper().processWikiPageReferences(wikiPageData);        
    }
    
    /**
     * Each call does a fresh JNDI lookup through a new InitialContext, and a naming failure
     * becomes an unchecked SfSystemException.
     */
    private WikiHelperLocal getWikiHelper(){
        try {
            Context ctx = new InitialContext();
            Object ref = ctx.lookup(WikiHelperLocal.GLOBAL_JNDI_NAME);
            return (WikiHelperLocal) ref;
        } catch (NamingException ne) {
            throw new SfSystemException(ne);
        }
    }

    public static class WikiEventFilter implements EventFilter {
        public boolean filterPass(Event event) throws EventFilterException {
            if (event instanceof ItemEvent) {
                ItemEvent itemEvent = (ItemEvent) event;
                String operation = itemEvent.getEventOperation();
                // equals is called on the literals, so a null operation returns false instead of
                // throwing.
                return ("update".equals(operation) || "create".equals(operation)) &&
                        itemEvent.getUpdateDO() instanceof WikiPageDO ;
            }
            return false;
        }
    }
}
