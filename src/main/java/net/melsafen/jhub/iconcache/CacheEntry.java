/*
 * Keeps an id, a state bit mask starting at 1, and listeners told of every state change, with
 * subclasses driving the transitions.
 */
package net.melsafen.jhub.iconcache;

import app.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public abstract class CacheEntry {
    private static LoggerFactory.TagLogger logger = LoggerFactory.getInstance()
            .getLogger("CacheEntry");
    private Long id;
    private short state = 1;
    private List<EntryStateListener> listeners = new ArrayList<EntryStateListener>();

    public Long getId() {
        return this.id;
    }

    /**
     * A transition proceeds only when the current state shares a bit with the mask: from 4 with
     * mask 20, 4 & 20 is 4; from 2 it is 0 and this throws. Listeners run in insertion order under
     * the lock.
     */
    public synchronized void setState(int assumed, short newState) {
        if ((this.state & assumed) == 0) {
            throw new IllegalStateException("cur state: " + this.state + " assumed: " + assumed + " -> " + newState);
        }
        short oldState = this.state;
        this.state = newState;
        for (EntryStateListener ces : this.listeners) {
            if (ces != null) {
                ces.onStateChanged(oldState, newState);
            } else {
                logger.info("null ces for state " + getState());
            }
        }
    }

    public void setId(Long id2) {
        this.id = id2;
    }

    public synchronized void addListener(EntryStateListener listener) {
        // A listener added by both setRequest and the map is stored and called once.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public short getState() {
        return this.state;
    }
}
