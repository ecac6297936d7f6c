/*
 * Wraps a synchronous listener with an id, rank, filter and topics, and defines an order for
 * sorting wraps. Wraps sort by ascending rank first, and equal ranks are ordered by listener hash
 * code. Equality and hashing depend only on the wrapped listener.
 */
package com.galroto.ctf.event2;

import com.jalvinex.sf.server.services.event2.Event2Filter;
import com.jalvinex.sf.server.services.event2.SynchronousEvent2Listener;

public class SynchronousEvent2ListenerWrap extends Event2ListenerWrap<SynchronousEvent2Listener>
        implements Comparable<SynchronousEvent2ListenerWrap> {

    public SynchronousEvent2ListenerWrap(int id, int rank, SynchronousEvent2Listener eventListener,
            Event2Filter eventFilter, String[] topics) {
        super(id, rank, eventListener, eventFilter, topics);
    }

    @Override
    public int compareTo(SynchronousEvent2ListenerWrap that) {
        // A lower rank sorts first. For example, rank 1 comes before rank 5 whatever their hash
        // codes are.
        int result = Integer.compare(this.getRank(), that.getRank());
        if (result == 0) {
            // Ties are broken by the listener's hash code, so wraps of equal listeners compare as
            // 0, consistent with equals. Unequal listeners sharing a hash code are ordered by
            // identity hash code.
            result = Integer.compare(this.hashCode(), that.hashCode());
            // Reached only when two unequal listeners share a hash code. Identity hash codes then
            // keep them apart.
            if (result == 0 && !this.equals(that)) {
                result = Integer.compare(System.identityHashCode(this.getEventListener()),
                        System.identityHashCode(that.getEventListener()));
            }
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
        if (!(obj instanceof SynchronousEvent2ListenerWrap)) {
            return false;
        }
        SynchronousEvent2ListenerWrap that = (SynchronousEvent2ListenerWrap) obj;
        // The id, rank, filter and topics are ignored here, so two wraps of the same listener are
        // equal even if their ranks differ.
        return this.getEventListener().equals(that.getEventListener());
    }

    @Override
    public int hashCode() {
        // Uses the listener's own hash code, which matches equals. The compareTo tie-break relies
        // on the same value.
        return this.getEventListener().hashCode();
    }
}
