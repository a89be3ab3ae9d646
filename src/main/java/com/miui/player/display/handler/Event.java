/*
 * Pooled, one-shot commands that bind subscription targets to a view and fire them later.
 * EventBus.obtain calls create to take an instance from the pool named by the event. Each public
 * call (register, unregister or post) runs its hook once and then recycles the instance, clearing
 * its bus, name and view. Click and long-click events attach listeners that pass every target to
 * the bus, while exposure events park the targets in a view tag so that a later post can find
 * them.
 */
package com.miui.player.display.handler;

import android.util.ArrayMap;
import android.view.View;

import com.miui.player.R;
import com.miui.player.display.model.Subscription;
import com.miui.player.display.model.Subscription.Target;
import com.xiaomi.music.util.Pools;

import java.util.List;
import java.util.Map;

public abstract class Event {
    /**
     * One pool per event name; create and recycle both look up by name, so only these four names
     * work, and "purchase" hands out ClickEvent instances.
     */
    private static final Map<String, Pools.Pool<Event>> POOL;
    static {
        POOL = new ArrayMap<String, Pools.Pool<Event>>();
        POOL.put("click", new Pools.SynchronizedPool<Event>(4) {
            @Override
            public Event createObject() {
                return new ClickEvent();
            }
        });
        POOL.put("long_click", new Pools.SynchronizedPool<Event>(4) {
            @Override
            public Event createObject() {
                return new LongClickEvent();
            }
        });
        POOL.put("exposure", new Pools.SynchronizedPool<Event>(4) {
            @Override
            public Event createObject() {
                return new ExposureEvent();
            }
        });
        POOL.put("purchase", new Pools.SynchronizedPool<Event>(4) {
            @Override
            public Event createObject() {
                return new ClickEvent();
            }
        });
    }

    protected EventBus mBus;

    protected String mName;

    protected View mView;

    abstract protected void onRegister(List<Target> targets);

    abstract protected void onUnregister();

    abstract protected void onPost();

    /**
     * Each of these calls must be the last use of the instance: after recycle it is back in the
     * pool with null fields and may be handed to another caller.
     */
    public final void register(List<Subscription.Target> targets) {
        onRegister(targets);
        recycle();
    }

    public final void unregister() {
        onUnregister();
        recycle();
    }

    public final void post() {
        onPost();
        recycle();
    }

    /**
     * The null check on mName means recycle itself releases an instance only once.
     */
    private final void recycle() {
        String name = mName;
        if (name != null) {
            mName = null;
            mBus = null;
            mView = null;
            POOL.get(name).release(this);
        }
    }

    protected Event() {}

    static Event create(EventBus bus, String name, View view) {
         // An event name missing from POOL makes get return null and this line throw
         // NullPointerException.
         Event event = POOL.get(name).acquire();
         event.mName = name;
         event.mBus = bus;
         event.mView = view;
         return event;
    }

    private final static class ClickEvent extends Event {

        @Override
        protected void onRegister(final List<Subscription.Target> targets) {
            // Copies mBus into a local because recycle nulls the field right after onRegister
            // returns, while the listener outlives this pooled instance.
            final EventBus bus = mBus;
            mView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    for (Target target : targets) {
                        bus.handleEvent(target);
                    }
                }

            });
        }

        @Override
        protected void onUnregister() {
            mView.setOnClickListener(null);
        }

        @Override
        protected void onPost() {
            // Fires the listener that an earlier, different pooled instance registered; the view
            // is what ties the two together.
            mView.performClick();
        }
    };

    private final static class LongClickEvent extends Event {

        @Override
        protected void onRegister(final List<Subscription.Target> targets) {
            // Same local copy as in ClickEvent; returning true from onLongClick marks the long
            // press as consumed.
            final EventBus bus = mBus;
            mView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    for (Target target : targets) {
                        bus.handleEvent(target);
                    }
                    return true;
                }
            });
        }

        @Override
        protected void onUnregister() {
            mView.setOnLongClickListener(null);
        }

        @Override
        protected void onPost() {
            mView.performLongClick();
        }
    };

    private static final class ExposureEvent extends Event {
        private static final int TARGET_ID = R.id.exposure_target;

        @Override
        protected void onRegister(final List<Subscription.Target> targets) {
            // The view tag keeps the targets after this instance is recycled, so a later post on
            // the same view can read them.
            mView.setTag(TARGET_ID, targets);
        }

        @Override
        protected void onUnregister() {
            mView.setTag(TARGET_ID, null);
        }

        @Override
        protected void onPost() {
            @SuppressWarnings("unchecked")
            List<Target> targets = (List<Target>) mView.getTag(TARGET_ID);
            // Posting to a view whose targets were never registered, or were already unregistered,
            // does nothing.
            if (targets != null) {
                for (Target target : targets) {
                    mBus.handleEvent(target);
                }
            }
        }
    };
}
