/*
 * Runs a guest-queue kiosk screen: an on-screen digit pad fills a guest-count field, and submit
 * posts that count to a server on port 9999 from a QueueSender thread. Two looping threads started
 * in onCreate poll the same server every 3 seconds, one fetching the per-group queue numbers shown
 * on the four group buttons and one fetching a status line. All worker threads hand their replies
 * to messageHandler, keyed by arg1, which updates the views. The server address and device code
 * come from shared preferences via loadSettings and can be changed through a password-checked
 * dialog opened by long-pressing the logo.
 */
package com.rendara.airworkqueue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.queue.HttpHelper;
import app.queue.ui.CancelClickListener;
import app.queue.ui.PasswordConfirmListener;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirWorkQueueActivity extends BaseActivity  implements View.OnClickListener {
    /**
     * Digit buttons; onClick maps button8 through button16 to the digits 1 through 9 and button7
     * to 0, so the number in a field name is not the digit it types.
     */
    public Button keyButton8 = null, keyButton9 = null, keyButton10 = null, keyButton11 = null,
            keyButton12 = null, keyButton13 = null, keyButton14 = null, keyButton15 = null,
            keyButton16 = null, keyButton7 = null,
            clearButton = null, submitButton = null;
    public TextView statusView = null;
    public EditText guestNumberInput = null;
    public CustomButton groupButtonA = null, groupButtonB = null, groupButtonC = null,
            groupButtonD = null;
    public ImageView logoImage = null;
    public QueuePoller queuePoller = null;
    public NameFetcher nameFetcher = null;
    /**
     * Each request thread reads these at the moment it builds a request; loadSettings in onCreate
     * overwrites serverIp and deviceCode before any thread starts.
     */
    public String macAddress = "", serverIp = "", deviceCode = "028";
    /**
     * Built while the activity is constructed, so it delivers on the main thread, where the view
     * updates below are allowed. arg1 selects the case: 1 a submit reply, 2 the queue list, 3 a
     * newly saved server address, 4 a status reply; any other value is ignored.
     */
    public Handler messageHandler = new Handler( ) {
        @Override
        public void handleMessage ( Message message ) {
            super.handleMessage( message );
            if( message.arg1 == 1){
                // The field is cleared as soon as any submit reply arrives, whether the ticket
                // succeeded or not.
                guestNumberInput.setText("");
                String response = (String) message.obj;
                // 成功取號
                try {
                    // A reply that is not JSON, or that lacks info or success, shows the failure
                    // text alone.
                    JSONObject queueObject = new JSONObject( response );
                    String msg = queueObject.getString("info");
                    int status = queueObject.getInt("success");
                    // Only success 1 with non-empty info counts as a ticket; e.g.
                    // {"success":1,"info":""} takes the failure branch and shows the failure text
                    // with nothing after the colon.
                    if( status == 1 && !msg.isEmpty()){
                        Toast.makeText(AirWorkQueueActivity.this, msg,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(AirWorkQueueActivity.this,
                                "取號失敗，請聯繫服務員(Failed,Please contact the waiter):"+msg,
                                Toast.LENGTH_LONG).show();
                    }

                } catch ( JSONException e ) {
                    e.printStackTrace();
                    Toast.makeText(AirWorkQueueActivity.this,
                            "取號失敗，請聯繫服務員(Failed,Please contact the waiter):",
                            Toast.LENGTH_LONG).show();
                }

            } else if( message.arg1 == 2){
                // Poll replies go straight to updateQueue; the poller never posts an empty body.
                String response = (String) message.obj;
                updateQueue( AirWorkQueueActivity.this, response);

            } else if( message.arg1 == 3){
                // The pollers rebuild their URL on every loop, so a newly saved address applies
                // from their next request.
                serverIp = (String) message.obj;
            } else if( message.arg1 == 4){
                String strName = (String) message.obj;
                showStatus(AirWorkQueueActivity.this, strName);
            }
        }
    };

    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_air_workqueue );

        // Permits every operation StrictMode would otherwise flag on this main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        guestNumberInput = findViewById( R.id.textNumber );
        // Settings load before macAddress is derived and before the threads below start, so their
        // first requests already use the stored server and device code.
        loadSettings();
        macAddress = getLocalMacAddress();
        logoImage = findViewById( R.id.imageLogo);
        logoImage.setOnLongClickListener( new View.OnLongClickListener( ) {
            @Override
            public boolean onLongClick ( View v ) {
                // Re-reading preferences makes the dialog show the last saved device code, since
                // saveSettings pushes only the server address back into the activity.
                AirWorkQueueActivity.this.loadSettings();
                LayoutInflater inflater = LayoutInflater.from(AirWorkQueueActivity.this);
                final View view = inflater.inflate( R.layout.dialog_serverip, null);
                final AlertDialog dialog = new AlertDialog.Builder(AirWorkQueueActivity.this)
                        .setInverseBackgroundForced(true)
                        .setTitle("參數設置")
                        .setView(view).setPositiveButton("OK",
                                new PasswordConfirmListener(AirWorkQueueActivity.this, view))
                        .setNegativeButton("Cancel",
                                new CancelClickListener(AirWorkQueueActivity.this))
                        .create();
                // With cancelling off, back presses and outside touches leave the dialog open;
                // only OK or Cancel closes it.
                dialog.setCancelable(false);
                dialog.show();
                EditText editServerIP = view.findViewById(R.id.textServerIP);
                editServerIP.setText(AirWorkQueueActivity.this.serverIp);
                EditText editDeviceCode = view.findViewById(R.id.textDeviceCode);
                editDeviceCode.setText(AirWorkQueueActivity.this.deviceCode);
                // The mac field shows the identifier from getLocalMacAddress, the same value sent
                // as "mac" in every request.
                EditText editMac = view.findViewById(R.id.textMac);
                editMac.setText(AirWorkQueueActivity.this.macAddress);
                return true;
            }
        } );
        statusView = findViewById(R.id.textStatus);
        keyButton8 = findViewById( R.id.button8 );
        keyButton9 = findViewById( R.id.button9 );
        keyButton10 = findViewById( R.id.button10 );
        keyButton11 = findViewById( R.id.button11 );
        keyButton12 = findViewById( R.id.button12 );
        keyButton13 = findViewById( R.id.button13 );
        keyButton14 = findViewById( R.id.button14 );
        keyButton15 = findViewById( R.id.button15 );
        keyButton16 = findViewById( R.id.button16 );
        keyButton7 = findViewById( R.id.button7 );
        clearButton = findViewById( R.id.buttonClear );
        submitButton = findViewById( R.id.buttonSubmit );
        keyButton8.setOnClickListener( this );
        keyButton9.setOnClickListener( this );
        keyButton10.setOnClickListener( this );
        keyButton11.setOnClickListener( this );
        keyButton12.setOnClickListener( this );
        keyButton13.setOnClickListener( this );
        keyButton14.setOnClickListener( this );
        keyButton15.setOnClickListener( this );
        keyButton16.setOnClickListener( this );
        keyButton7.setOnClickListener( this );
        clearButton.setOnClickListener( this );
        submitButton.setOnClickListener( this );
        groupButtonA = findViewById( R.id.buttonCustomA );
        groupButtonA.setOnClickListener( this );
        // Each group button gets a fixed letter and party-size range; updateQueue later replaces
        // the letter with letter plus ticket number while the range stays. invalidate makes the
        // new text appear.
        groupButtonA.label = "A";
        groupButtonA.subLabel = "1-2人";
        groupButtonA.invalidate();
        groupButtonB = findViewById( R.id.buttonCustomB );
        groupButtonB.setOnClickListener( this );
        groupButtonB.label = "B";
        groupButtonB.subLabel = "3-4人";
        groupButtonB.invalidate();
        groupButtonC = findViewById( R.id.buttonCustomC );
        groupButtonC.setOnClickListener( this );
        groupButtonC.label = "C";
        groupButtonC.subLabel = "5-8人";
        groupButtonC.invalidate();
        groupButtonD = findViewById( R.id.buttonCustomD );
        groupButtonD.setOnClickListener( this );
        groupButtonD.label = "D";
        groupButtonD.subLabel = "9-12人";
        groupButtonD.invalidate();
        // TYPE_NULL keeps the soft keyboard from opening for this field, so digits arrive only as
        // the key events that sendKey injects.
        guestNumberInput.setInputType(InputType.TYPE_NULL);
        // Each call starts a thread that sends one request every 3 seconds until onDestroy
        // interrupts it.
        queuePoller = new QueuePoller();
        queuePoller.start();
        nameFetcher = new NameFetcher();
        nameFetcher.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each poller ends at its next interrupted sleep; a QueueSender still running is not
        // stopped and can post to messageHandler after this.
        queuePoller.interrupt();
        nameFetcher.interrupt();
    }

    @Override
    public void onClick ( View v ) {
        switch ( v.getId() ){
            // Digit buttons inject key events rather than editing the field; clear empties the
            // field, and submit validates the count and sends it.
            case R.id.button8:
                this.sendKey(KeyEvent.KEYCODE_1);
                break;
            case R.id.button9:
                this.sendKey(KeyEvent.KEYCODE_2);
                break;
            case R.id.button10:
                this.sendKey(KeyEvent.KEYCODE_3);
                break;
            case R.id.button11:
                this.sendKey(KeyEvent.KEYCODE_4);
                break;
            case R.id.button12:
                this.sendKey(KeyEvent.KEYCODE_5);
                break;
            case R.id.button13:
                this.sendKey(KeyEvent.KEYCODE_6);
                break;
            case R.id.button14:
                this.sendKey(KeyEvent.KEYCODE_7);
                break;
            case R.id.button15:
                this.sendKey(KeyEvent.KEYCODE_8);
                break;
            case R.id.button16:
                this.sendKey(KeyEvent.KEYCODE_9);
                break;
            case R.id.button7:
                this.sendKey(KeyEvent.KEYCODE_0);
                break;

            case R.id.buttonClear:
                guestNumberInput.setText("");
                break;

            case R.id.buttonSubmit:
                // The field only receives digit keys. Empty input and a zero count both re-prompt,
                // e.g. "00" parses to 0; a count of any length parses, and the server judges it.
                String guestNumber = guestNumberInput.getText().toString();
                if( guestNumber.isEmpty()){
                    Toast.makeText(AirWorkQueueActivity.this,
                            "請輸入人數(Please type the Guest number)", Toast.LENGTH_LONG).show();
                } else {
                    BigInteger number = new BigInteger(guestNumber);
                    if( number.signum() == 0 ){
                        Toast.makeText(AirWorkQueueActivity.this,
                                "請輸入人數(Please type the Guest number)", Toast.LENGTH_LONG).show();
                    } else {
                        // Every valid submit starts its own thread, so two quick presses send two
                        // separate requests.
                        new QueueSender(guestNumber).start();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The key is injected from a new thread because Instrumentation's synchronous send may not be
     * called on the main thread; the event goes to whichever view has focus in this window. A
     * failure is printed and that digit is dropped.
     */
    public final void sendKey(final int keyCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(keyCode);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends one submit request with cmd=queue and the guest count, then passes whatever
     * HttpHelper.post returns to messageHandler.
     */
    public class QueueSender extends Thread {

        public String guestNumber;
        public QueueSender(String guestNumber){
            this.guestNumber = guestNumber;
        }
        public void run (  ) {
            // serverIp is read when the thread runs, so a request uses whatever address is current
            // at that moment.
            String queueUrl = "http://" + AirWorkQueueActivity.this.serverIp + ":9999/queue";

            HashMap<String, String> data = new HashMap<>();
            data.put("number", this.guestNumber);
            data.put("mac", AirWorkQueueActivity.this.macAddress);
            data.put("device", AirWorkQueueActivity.this.deviceCode);
            data.put("cmd", "queue");

            String response = HttpHelper.post(queueUrl, data, "UTF-8");
            Message message = Message.obtain( );
            message.obj = response;
            // arg1 1 routes the reply to the ticket branch of messageHandler, which parses it as
            // JSON with info and success.
            message.arg1 = 1;
            messageHandler.sendMessage( message );
        }
    }

    /**
     * Posts cmd=name with number "0" every 3 seconds and forwards each reply unfiltered to
     * showStatus via arg1 4; the loop ends only when its sleep is interrupted, as onDestroy does.
     */
    public class NameFetcher extends Thread{
        public void run ( ) {
            while (true) {
                String queueUrl = "http://" + AirWorkQueueActivity.this.serverIp + ":9999/queue";

                HashMap<String, String> data = new HashMap<>();
                data.put("number", "0");
                data.put("mac", AirWorkQueueActivity.this.macAddress);
                data.put("device", AirWorkQueueActivity.this.deviceCode);
                data.put("cmd", "name");

                String response = HttpHelper.post(queueUrl, data, "UTF-8");
                Message message = Message.obtain();
                message.obj = response;
                message.arg1 = 4;
                messageHandler.sendMessage(message);
                try {
                    Thread.sleep(3000 );
                } catch ( InterruptedException e ) {
                    e.printStackTrace();
                    return;
                }

            }
        }
    }

    /**
     * Fetches the queue list with a plain GET on the same URL every 3 seconds, reading the body in
     * chunks of up to 10240 bytes. A non-200 status, a bad URL or an I/O failure is printed and
     * leaves the buffer empty.
     */
    public class QueuePoller extends Thread {
        public void run() {
            while (true) {
                String queueUrl = "http://" + AirWorkQueueActivity.this.serverIp + ":9999/queue";
                StringBuilder buffer = new StringBuilder();
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(queueUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept", "application/json");

                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP GET Request Failed with Error code : "
                                + conn.getResponseCode());
                    } else {
                        InputStream inputStream = conn.getInputStream();
                        byte[] buff = new byte[10240];
                        int length = 0;
                        while ((length = inputStream.read(buff)) != -1) {
                            buffer.append(new String(buff, 0, length));
                        }
                        inputStream.close();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on success and failure alike, so each connection is released before the
                    // 3-second wait.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                String response = buffer.toString();
                // An empty body is never posted, so after a failed fetch the group buttons keep
                // their last numbers until a good reply arrives.
                if (!response.isEmpty()) {
                    Message message = Message.obtain();
                    message.obj = response;
                    message.arg1 = 2;
                    messageHandler.sendMessage(message);
                }
                try {
                    Thread.sleep(3000 );
                } catch ( InterruptedException e ) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Builds the device identifier sent as "mac". Below ECLAIR_MR1 it reads wlan0's address
     * through a shell cat, falls back to eth0's address file, and uppercases the result, returning
     * an empty string if both reads fail.
     */
    private String getLocalMacAddress() {
        String mac = "";
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < Build.VERSION_CODES.ECLAIR_MR1) {
            try {
                Process process = Runtime.getRuntime().exec(   "cat /sys/class/net/wlan0/address ");
                InputStreamReader ir = new InputStreamReader(process.getInputStream());
                LineNumberReader input = new LineNumberReader(ir);
                String line = "";
                while (null != line) {
                    line = input.readLine();
                    if (line != null) {
                        mac = line.trim();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mac == null || "".equals(mac)) {
                try {
                    FileReader fstream = new FileReader("/sys/class/net/eth0/address");
                    StringBuilder fileContent = new StringBuilder();
                    char[] buffer = new char[1024 * 4];
                    int read = fstream.read(buffer);
                    while (read >= 0) {
                        fileContent.append(buffer, 0, read);
                        read = fstream.read(buffer);
                    }
                    fstream.close();
                    // Keeps only the first 17 characters, the colon-separated six-byte form; e.g.
                    // "aa:bb:cc:dd:ee:ff" followed by a newline becomes "AA:BB:CC:DD:EE:FF". A
                    // shorter file throws here and leaves mac empty.
                    mac = fileContent.toString().toUpperCase().substring(0, 17);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return mac.toUpperCase();
        } else if (sdkInt >= Build.VERSION_CODES.ECLAIR_MR1) {
            // On newer levels the result is the last 17 characters of this 17-character prefix
            // followed by the uppercased ANDROID_ID. A 16-character id gives a 33-character string
            // cut at position 16, so the result is "G" followed by the id; an id of 17 or more
            // characters yields just its last 17.
            mac = "1234567890ABCDEFG";
            String androidId = Settings.System.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            androidId = androidId.toUpperCase();
            String preResult = mac + androidId;
            int subStartPos = preResult.length() - 17;
            mac = preResult.substring(subStartPos);
        } else {
            mac = "02:00:00:00:00:00";
        }
        return mac;

    }
    @Override
    public void onRequestPermissionsResult ( int requestCode,
                                             String[] permissions, int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        switch ( requestCode ){
            case 1024:
                if(ContextCompat.checkSelfPermission( this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the status line from a name reply. Any reply containing "Error:" shows a fixed
     * connection-error text; otherwise info is shown. Because getString runs before getInt, a
     * reply with info but no success still shows it, e.g. {"info":"Open"} gives "Open"; a reply
     * that is not JSON or lacks info clears the line to empty text.
     */
    public static void showStatus(AirWorkQueueActivity instance, String response){
        String statusText = "";
        if( response.contains("Error:")){
            statusText = "Connect to server error";
        } else {
            try {
                JSONObject queueObject = new JSONObject( response );
                statusText = queueObject.getString("info");
                queueObject.getInt("success");

            } catch ( JSONException e ) {
                e.printStackTrace();
            }
        }
        instance.statusView.setText(statusText);
    }

    /**
     * Checks run in this order, and the first failure shows a toast and returns, so nothing is
     * stored unless all of them pass. The stored server address is then handed to messageHandler
     * (arg1 3), so the pollers use it from their next request; the device code reaches the
     * activity when loadSettings next runs.
     */
    public static void saveSettings(AirWorkQueueActivity parentActivity, String password, String serverIp, String deviceCode ){
        if( password.isEmpty() ){
            Toast.makeText(parentActivity, "請輸入密碼(Please type the password)",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Settings password
        final String PASSCODE = "YOUR_SETTINGS_PASSWORD";
        // The match is exact and case-sensitive against the fixed constant; the entered password
        // is never stored.
        if( ! password.equals(PASSCODE)){
            Toast.makeText(parentActivity, "密碼錯誤(The password error)",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if( deviceCode.isEmpty() ){
            Toast.makeText(parentActivity, "請輸入設備編號(Please type the device code)",
                    Toast.LENGTH_LONG).show();
            return;
        }

        if( serverIp.isEmpty() ){
            Toast.makeText(parentActivity, "請輸入服務器IP(Please type the server IP)",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The file and key names must match loadSettings. Each apply writes to disk in the
        // background, but later reads through this SharedPreferences see the new values at once.
        SharedPreferences shared = parentActivity.getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        shared.edit().putString("strServerIP", serverIp).apply();
        shared.edit().putString("strDeviceCode", deviceCode).apply();
        Message message = Message.obtain();
        message.obj = serverIp;
        message.arg1 = 3;
        parentActivity.messageHandler.sendMessage(message);
    }
    public final void loadSettings( ){
        SharedPreferences shared = getSharedPreferences("sp_config", Context.MODE_PRIVATE);
        Map<String,?> allSettings = shared.getAll();
        Log.d("AirworkQueue", "获取的全部数据--->: "+allSettings);
        this.serverIp = shared.getString("strServerIP", "192.168.1.2");
        this.deviceCode = shared.getString("strDeviceCode", "028");

        Log.d("AirworkQueue", "string--->strServerIP--->: "+ this.serverIp);
        Log.d("AirworkQueue", "string1--->strDeviceCode--->: "+ this.deviceCode);
        if( this.serverIp.isEmpty()) {
            this.serverIp = "192.168.1.2";
        }
        if( this.deviceCode.isEmpty()) {
            this.deviceCode = "028";
        }
    }
    // Update the queue information
    public static void updateQueue(AirWorkQueueActivity instance, String response){
        Log.d("AirworkQueue", response);
        // An empty reply shows the failure toast and leaves every group button unchanged.
        if( response.isEmpty()){
            Toast.makeText(instance,
                    "取號失敗，請聯繫服務員(Failed,Please contact the waiter):",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Expects a JSON array of objects with sFlag and iDaySN; e.g. [{"sFlag":"B","iDaySN":12}]
        // sets button B's label to "B12". Flags other than A to D are skipped, and a malformed
        // entry stops the loop, so earlier buttons keep their update and later ones stay as they
        // were.
        try {
            JSONArray queues = new JSONArray(response);
            for( int i = 0; i < queues.length(); i++ ){
                JSONObject queue = queues.getJSONObject(i);
                String group = queue.getString("sFlag");
                int number = queue.getInt("iDaySN");
                if (group.equals("A") ) {
                    instance.groupButtonA.setInfo( group + number );
                } else if (group.equals("B") ) {
                    instance.groupButtonB.setInfo( group + number );
                } else if (group.equals("C") ) {
                    instance.groupButtonC.setInfo( group + number );
                } else if (group.equals("D") ) {
                    instance.groupButtonD.setInfo( group + number );
                }
            }
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
    }
}
