/*
 * OK-button listener for the settings dialog: it reads the password, server address and device
 * code from the dialog's inflated view and passes them to AirWorkQueueActivity.saveSettings.
 */
package app.queue.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.rendara.airworkqueue.AirWorkQueueActivity;
import com.rendara.airworkqueue.R;

public class PasswordConfirmListener implements DialogInterface.OnClickListener {
    public final AirWorkQueueActivity activity;
    public final View view;

    public PasswordConfirmListener(AirWorkQueueActivity activity, View view){
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick ( DialogInterface dialog, int which ) {

        EditText editPass = this.view.findViewById(R.id.editPass);
        EditText editServerIP = this.view.findViewById(R.id.textServerIP);
        EditText editDeviceCode = this.view.findViewById(R.id.textDeviceCode);
        String password = editPass.getText().toString();
        String serverIp = editServerIP.getText().toString();
        String deviceCode = editDeviceCode.getText().toString();
        AirWorkQueueActivity.saveSettings( this.activity, password, serverIp, deviceCode);
        // The dialog closes even when saveSettings rejects the input, so a wrong or empty entry
        // means long-pressing the logo again to retry.
        dialog.dismiss();
    }
}
