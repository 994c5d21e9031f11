/*
 * Lets the user enter a PIN, sends it with the device identifier and connection type to the auth
 * URL on a background task, and reads a seven-value reply. On success the server's credentials,
 * host, port and allowed apps go into the default preferences. VPN permission is then requested,
 * and CoreService is started with the connect action through onActivityResult. The activity binds
 * to CoreService and registers itself as its status listener to receive state and bandwidth text.
 * At creation a thread checks for a newer version, then polls for the binding up to 30 times
 * before enabling the single connect/disconnect button.
 */
package ralnorex.totodux.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ralnorex.totodux.R;
import ralnorex.totodux.Util;
import ralnorex.totodux.core.CoreService;
import ralnorex.totodux.util.Http;
import ralnorex.totodux.util.Strings;

public class MainActivity extends AppCompatActivity implements CoreService.StatusListener {
    public static final String TAG = "MainActivity";

    private TextView status;
    private TextView  connectionState;
    private TextView speed;

    private SharedPreferences prefs;
    private EditText pin;
    private TextView connectText;
    private ImageButton disconnectvpn;
    private ImageView image;
    /**
     * Set and cleared on the main thread by boundServiceConnection, and polled from the startup
     * thread.
     */
    private CoreService boundService;
    boolean isBound = false;


    class ConnectJob extends AsyncTask<String, Void, StringBuilder> {
        @Override
        protected StringBuilder doInBackground(String[] pin) {
            // Only pin[0] is sent. The second argument passed to execute is not read.
            return Http.sendFull(Util.getURL(MainActivity.this),  new String[][]{{"authstring",pin[0]},{"mac", Util.getMacAddr(MainActivity.this)},{"con",Util.getConnectionInfo(MainActivity.this)}}, null);
        }

        @Override
        protected void onPostExecute(StringBuilder s) {
            // Values are read in a fixed order, so the reply must list them as reseller name,
            // expiry, host, port, username, password and allowed apps.
            Strings profile=new Strings(s);
            String resellerName = profile.nextP();
            String expiryDate = profile.nextP();
            String host=profile.nextP();
            String port=profile.nextP();
            String username= profile.nextP();
            String password=profile.nextP();
            String allowedApps= profile.nextP();
            System.out.println("allowed apps"+allowedApps);
            // A missing expiry marks a failed login. In that case the first value is shown as the
            // error text.
            if(expiryDate == null)
            {
                loginFailed(resellerName);
            }else loginSuccess(resellerName, expiryDate,host,port,username,password,allowedApps);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs= PreferenceManager.getDefaultSharedPreferences(this);
        status=findViewById(R.id.status);
        connectionState = findViewById(R.id.connection_state);
        speed = findViewById(R.id.speed);
        pin=findViewById(R.id.pin);
        // Prefilled with the username that loginSuccess last saved from the server reply.
        pin.setText(prefs.getString("username",""));
        image=findViewById(R.id.image);
        connectText=findViewById(R.id.connecttext);
        disconnectvpn=findViewById(R.id.disconnectvpn);
        // Kept disabled until the startup thread finds the bound service, so neither action runs
        // before a status listener is attached.
        disconnectvpn.setEnabled(false);
        buttonOn();
        disconnectvpn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The button's mode is read from its label, which only buttonOn and buttonOff set.
                if(connectText.getText().equals("CONNECT"))
                {
                    String pin_=pin.getText().toString();
                    if(Util.check(pin_, "PIN", 1, 100, false, pin)) {
                        connectionState.setText("Connecting, Please wait...");
                        status.setText("");
                        // The button stays disabled during the request, and loginFailed or
                        // loginSuccess re-enables it.
                        disconnectvpn.setEnabled(false);
                        buttonOff();
                        new ConnectJob().execute(pin_,"");
                    }

                }else
                    Util.alertDialog(MainActivity.this, "Are You Sure You Want to Disconnect?", null, "YES", "NO", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The label is reset before the disconnect action reaches the service,
                            // so the next tap starts a new login.
                            buttonOn();
                            startService(getServiceIntent().setAction(CoreService.ACTION_DISCONNECT));
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
            }
        });
        Intent intent = new Intent(this, CoreService.class);
        isBound = bindService(intent, boundServiceConnection, BIND_AUTO_CREATE);


        new Thread() {
            @Override
            public void run() {
                // Runs off the main thread because startup makes network requests, and only the
                // toast is posted back to the UI.
                if (Util.startup(MainActivity.this) > Util.getInteger(Util.VERSION, 0))
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "A new version is available.", Toast.LENGTH_LONG).show();
                        }
                    });
                // Polls once per second for up to 30 seconds. When the binding arrives, the button
                // shows the service's actual running state and the thread returns before the
                // failure message.
                for (int i = 0; i < 30; i++) if (boundService != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disconnectvpn.setEnabled(true);
                            if (boundService.isRunning())
                                buttonOff();
                            else
                                buttonOn();
                            status.setText("Started");
                        }
                    });
                    return;
                }else
                try {
                        sleep(1000);
                } catch (InterruptedException ignored) {
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        status.setText("Couldn't start, Please restart");
                    }
                });
            }
        }.start();

        // Shows zero traffic until the service reports bandwidth.
        onBWStatus("<b>Upload 0 BIT/S 0 B </b> <br><b>Download 0 BIT/S 0 B</b> ");

    }

    @Override
    public void onStatus(int message) {
        if (status!=null) {
            connectionState.setText(message);
            // The argument is a string resource id, and only the connected and disconnected ids
            // also change the icon.
            if(message==R.string.connect)
                image.setImageResource(R.drawable.connected);
            else if(message==R.string.disconnected)
                image.setImageResource(R.drawable.disconnected);
        }
    }

    @Override
    public void onStatus(String message) {
        if (speed!=null) {
            connectionState.setText(message);
        }
    }

    @Override
    public void onBWStatus(String message) {
        if (speed!=null) {
            speed.setText(Html.fromHtml(message));
        }
    }

    /**
     * Reached from the system after the VPN consent dialog, or directly from loginSuccess when
     * consent was already given. Only RESULT_OK starts the connection, and the request code is
     * ignored.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        System.out.println("-1I got here"+result);
        if (result == RESULT_OK) {
            System.out.println("I got here STARTING");
            Intent intent = getServiceIntent();
            startService(intent.setAction(CoreService.ACTION_CONNECT));
            // bind to the service if not connected to it yet
            if (boundService == null)
                bindService(intent, boundServiceConnection, BIND_AUTO_CREATE);
        }
    }

    private Intent getServiceIntent(){
        return new Intent(this, CoreService.class);
    }
    private ServiceConnection boundServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // cast the IBinder and get the CoreService instance
            CoreService.MyBinder binderBridge = (CoreService.MyBinder) service;
            // Attaching the listener here sends service status to this activity for as long as the
            // binding lasts.
            boundService = binderBridge.getService();
            boundService.setStatusListener(MainActivity.this);
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            isBound = false;
            boundService = null;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only while the flag shows a live binding.
        if (boundServiceConnection != null && isBound)
            unbindService(boundServiceConnection);
    }

    private void buttonOn()
    {
        if (connectText!=null)
        connectText.setText("CONNECT");
        if (disconnectvpn!=null)
        Util.background(disconnectvpn,this, R.drawable.on);
    }
    private void buttonOff()
    {
        if (connectText!=null)
        connectText.setText("DISCONNECT");
        if (disconnectvpn!=null)
        Util.background(disconnectvpn,this, R.drawable.off);
    }
    public void loginFailed(String err) {
        status.setTextColor(Color.RED);
        disconnectvpn.setEnabled(true);
        buttonOn();
        // A null message comes from a reply with no readable first value, so a generic text is
        // shown instead.
        if(err==null)
        {
            status.setText("Error while trying to connect.");
            Toast.makeText(this, "There was an error while trying to connect...", Toast.LENGTH_SHORT).show();
        }
        else {
            status.setText(err);
            Toast.makeText(this,err, Toast.LENGTH_SHORT).show();
        }
    }

    public void loginSuccess(String resellerName, String expiryDate, String host, String port, String username, String password, String allowedApps) {
        status.setTextColor(Color.GREEN);
        status.setText(expiryDate);
        disconnectvpn.setEnabled(true);
        // The server's values are saved before the connect action is sent.
        SharedPreferences.Editor prefsedit = prefs.edit();
        prefsedit.putString("username",username);
        prefsedit.putString("password",password);
        prefsedit.putString("serverhost",host);
        prefsedit.putString("serverport",port);
        prefsedit.putString("allowedapps",allowedApps);
        prefsedit.apply();
        // prepare returns a consent intent when the user must still approve the VPN, and null when
        // approval already exists. In that case the result handler is called directly with
        // RESULT_OK.
        Intent intent = VpnService.prepare(this);
        if (intent != null)
            startActivityForResult(intent, 0);
        else onActivityResult(0, Activity.RESULT_OK, null);
        System.out.println("here i am ");
    }
}
