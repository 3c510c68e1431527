/*
 * Pairs each listener with the Handler it must be called on, and fans an event out by posting the
 * callback to every entry's handler. Registering a listener again replaces its entry.
 * Unregistering marks entries cancelled, so callbacks already posted but not yet run are dropped.
 */
package app.media.watch;

import android.os.Handler;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerRegistry<T> {

    private final CopyOnWriteArrayList<ListenerEntry<T>> entries = new CopyOnWriteArrayList<>();

    public void register(Handler handler, T listener) {
        Assertions.checkArgument(handler != null && listener != null);
        // Removing by identity first keeps at most one entry per listener, so registering again
        // only swaps its handler.
        unregister(listener);
        entries.add(new ListenerEntry<>(handler, listener));
    }

    public void dispatch(EventCallback<T> eventCallback) {
        for (ListenerEntry<T> entry : entries) {
            entry.dispatch(eventCallback);
        }
    }

    public interface EventCallback<T> {
        void onEvent(T listener);
    }

    public void unregister(T listener) {
        // The copy-on-write list iterates over a snapshot, so removing entries inside this loop or
        // during dispatch is allowed; matching uses identity, not equals.
        for (ListenerEntry<T> entry : entries) {
            if (entry.listener == listener) {
                entry.cancel();
                entries.remove(entry);
            }
        }
    }

    private static final class ListenerEntry<T> {

        private final Handler handler;
        private final T listener;
        private boolean cancelled;

        public ListenerEntry(Handler handler, T listener) {
            this.handler = handler;
            this.listener = listener;
        }

        public void cancel() {
            this.cancelled = true;
        }

        public void dispatch(final EventCallback<T> eventCallback) {
            handler.post(() -> {
                if (!cancelled) {
                    eventCallback.onEvent(listener);
                }
            });
        }
    }
}
