/*
 * Wraps an asynchronous event listener with its id, rank, filter and topics, and gives the wrap a
 * sort order by rank while equality and hash code follow the wrapped listener alone.
 */
package com.galroto.ctf.event2;

import com.jalvinex.sf.server.services.event2.Event2Filter;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;

/**
 * Wraps an asynchronous listener. Wraps sort by rank, and equality depends only on the wrapped
 * listener.
 */
public class AsynchronousEvent2ListenerWrap extends Event2ListenerWrap<AsynchronousEvent2Listener>
        implements Comparable<AsynchronousEvent2ListenerWrap> {

    public AsynchronousEvent2ListenerWrap(int id, int rank, AsynchronousEvent2Listener eventListener,
            Event2Filter eventFilter, String[] topics) {
        super(id, rank, eventListener, eventFilter, topics);
    }

    @Override
    public int compareTo(AsynchronousEvent2ListenerWrap that) {
        // A lower rank sorts first: a wrap of rank 2 against one of rank 5 gives -3.
        int result = this.getRank() - that.getRank();
        if (result == 0) {
            // Equal ranks fall back to the listeners' hash codes, because hashCode returns the
            // wrapped listener's.
            result = this.hashCode() - that.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AsynchronousEvent2ListenerWrap)) {
            return false;
        }
        AsynchronousEvent2ListenerWrap that = (AsynchronousEvent2ListenerWrap) obj;
        // Id, rank, filter and topics are ignored here, so two wraps of one listener are equal.
        return this.getEventListener().equals(that.getEventListener());
    }

    @Override
    public int hashCode() {
        return this.getEventListener().hashCode();
    }
}
