/*
 * Handler that keeps a reference to one BaseActivity; its handleMessage accepts messages and does
 * nothing with them.
 */
package app.queue.ui;

import android.os.Handler;
import android.os.Message;

import com.rendara.airworkqueue.BaseActivity;

public class ActivityHandler extends Handler {
    public final BaseActivity activity;

    public ActivityHandler(BaseActivity activity) {
        this.activity = activity;
    }



    @Override
    public void handleMessage(Message msg) {

    }
}
