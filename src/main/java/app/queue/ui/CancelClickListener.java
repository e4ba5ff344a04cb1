/*
 * Dialog button listener that only dismisses the dialog; the activity passed to its constructor is
 * not kept.
 */
package app.queue.ui;

import android.content.DialogInterface;

import com.rendara.airworkqueue.AirWorkQueueActivity;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public CancelClickListener(AirWorkQueueActivity activity) {
    }

    @Override
    public void onClick ( DialogInterface dialog, int which ) {
        dialog.dismiss();
    }
}
