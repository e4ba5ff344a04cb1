package app.queue.handler;

import android.os.Handler;

import java.util.List;
import java.util.Vector;

public class HandlerRegistry {
    /**
     * Null until the first BaseActivity.onCreate creates it; BaseActivity.onDestroy removes its
     * handler again.
     */
    public static HandlerRegistry instance = null;

    public List<Handler> handlers = new Vector<>();

    public synchronized void addHandler(Handler handler) {
        this.handlers.add(handler);

    }

}
