/*
 * Android VpnService that starts a CoreConnection from saved preferences for each start command
 * and tells any previous connection to stop. A stop action or onDestroy tells the current
 * connection to stop and leaves the foreground. Messages from the connection thread are posted to
 * a Handler on the thread that created the service. That Handler passes them to the StatusListener
 * and keeps the foreground notification in step. Clients bind through MyBinder to reach the
 * service and set that listener.
 */
package ralnorex.totodux.core;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import ralnorex.totodux.R;
import ralnorex.totodux.Util;
import ralnorex.totodux.activity.MainActivity;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class CoreService extends VpnService implements Handler.Callback {
    private static final String TAG = CoreService.class.getSimpleName();

    public static final String ACTION_CONNECT = "ralnorex.totodux.core.START";
    public static final String ACTION_DISCONNECT = "ralnorex.totodux.core.STOP";
    private final IBinder localBinder = new MyBinder();
    /**
     * Static, so every instance shares one value. Only onStartCommand sets it, to the last start
     * or stop command received.
     */
    private static boolean isRunning = false;
    private Handler mHandler;

    private PendingIntent mConfigureIntent;
    private StatusListener mStatusListener;
    /**
     * getAndSet in setConnection swaps the current connection and hands back the old one in one
     * step.
     */
    private final AtomicReference<CoreConnection> mConnection = new AtomicReference<>();
    private AtomicInteger mNextConnectionId = new AtomicInteger(1);

    @Override
    public IBinder onBind(Intent intent) {
        return localBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    public class MyBinder extends Binder {
        public CoreService getService() {
            return CoreService.this;
        }
    }


    @Override
    public void onCreate() {
        if (mHandler == null) {
            // Handler(this) uses the looper of the thread calling onCreate, which for a service is
            // the main thread.
            mHandler = new Handler(this);
        }
        mConfigureIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(
                        this,
                        MainActivity.class
                ),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service after killing it, passing a null
        // intent, which takes the connect branch.
        int n = START_STICKY;
        if (intent != null && ACTION_DISCONNECT.equals(intent.getAction())) {
            disconnect();
            isRunning = false;
            n = START_NOT_STICKY;
        } else {
            isRunning = true;
            connect();
        }
        return n;
    }

    @Override
    public void onDestroy() {
        disconnect();
    }

    @Override
    public boolean handleMessage(Message message) {
        // Positive what values are string resource ids. what -1 carries bandwidth text, and what 0
        // (the default of new Message) carries status text. The disconnected id skips the
        // notification because disconnect removes it with stopForeground.
        if (message.what > 0) {
            if (mStatusListener != null) {
                mStatusListener.onStatus(message.what);
            }
            if (message.what != R.string.disconnected) {
                updateForegroundNotification(message.what);
            }
        } else {
            if (mStatusListener != null && message.obj!= null) {
                if (message.what == -1) {
                    mStatusListener.onBWStatus((String)message.obj);
                } else {
                    mStatusListener.onStatus((String)message.obj);
                }
            }
        }
        return true;
    }

    public void setStatusListener(StatusListener listener) {
        mStatusListener = listener;
    }

    private void connect() {
        updateForegroundNotification(R.string.connecting);
        mHandler.sendEmptyMessage(R.string.connecting);

        // Extract information from the shared preferences.
        SharedPreferences prefs = Util.getDefaultSharedPreferences(this);
        // The form field names are added here so each value is ready as the body of the login
        // POSTs. An unset preference sends "username=" or "password=".
        final String username = "username=" + prefs.getString("username", "");
        final String password = "password=" + prefs.getString("password", "");


        final String serverHost = prefs.getString("serverhost", "");
        final String allowedApps = prefs.getString("allowedapps", null);
        // A missing or unparsable port falls back to 0.
        final int serverPort = Util.getInteger(prefs.getString("serverport", null), 0 );

        startConnection( new CoreConnection(this, mNextConnectionId.getAndIncrement(),
                serverHost, serverPort, username, password,
                allowedApps
        ));
    }

    private void startConnection(final CoreConnection connection) {
        // Replace any existing connecting with the new one.
        final Thread thread = new Thread(connection, "CoreThread");
        setConnection(connection);
        connection.setConfigureIntent(mConfigureIntent);
        connection.setMessageListener(new CoreConnection.MessageListener() {
            @Override
            public void onMessage(int message) {
                mHandler.sendEmptyMessage(message);
            }

            @Override
            public void onMessage(String message) {
                Message m = new Message();
                m.obj = message;
                mHandler.sendMessage(m);
            }

            @Override
            public void onBWMessage(long in, long inTotal, long out, long outTotal) {
                Message m = new Message();
                m.what = -1;
                // The connection's in counts bytes read from tun and sent to the server, so it is
                // shown as Upload, and out is shown as Download.
                m.obj = "<b>Upload "  + Util.humanReadableByteCount(in, true, getResources()) + " " + Util.humanReadableByteCount(inTotal, false, getResources()) + "</b><br>" +
                        "<b>Download " + Util.humanReadableByteCount(out, true, getResources()) + " " + Util.humanReadableByteCount(outTotal, false, getResources()) + "</b>";
                mHandler.sendMessage(m);
            }
        });
        thread.start();
    }


    private void setConnection(CoreConnection connection) {
        final CoreConnection oldConnection = mConnection.getAndSet(connection);
        if (oldConnection != null) {
            // The old connection is only flagged. Its thread finishes on its own, and may still
            // send a few messages through its listener.
            oldConnection.disconnect();
        }
    }

    private void disconnect() {
        // Sends the disconnected status first, then stops the connection and removes the
        // foreground notification.
        mHandler.sendEmptyMessage(R.string.disconnected);
        setConnection(null);
        stopForeground(true);
    }

    private void updateForegroundNotification(final int message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updateForegroundNotificationWithChannel(message);
        } else {
            updateForegroundNotificationBeforeO(message);
        }
    }

    private void updateForegroundNotificationBeforeO(final int message) {
        String appName = getResources().getString(R.string.app);
        String channelId = getPackageName()+"." + appName;
        // Notification id 1 is used here, while the channel path uses id 2.
        startForeground(
                1,
                new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(appName)
                        .setContentText(getString(message))
                        .setSmallIcon(R.drawable.ic_vpn)
                        .setContentIntent(mConfigureIntent)
                        .build()
        );

    }

    @TargetApi(Build.VERSION_CODES.O)
    private void updateForegroundNotificationWithChannel(final int message) {
        final String appName = getResources().getString(R.string.app);
        String channelId = getPackageName()+"." + appName;
        // Importance NONE keeps the channel quiet. The channel is created on every status update,
        // with the same id each time.
        NotificationChannel chan = new NotificationChannel(channelId,
                appName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_vpn)
                .setContentTitle(appName)
                .setContentText(getString(message))
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        super.startForeground(2, notification );
    }

    public static interface StatusListener {
        void onStatus(int status);
        void onStatus(String message);
        void onBWStatus(String message);
    }

    /**
     * Reports the static flag, which follows start and stop commands rather than whether a
     * connection thread is still running.
     */
    public boolean isRunning(){
        return isRunning;
    }

    private static class Connection extends Pair<Thread, ParcelFileDescriptor> {
        public Connection(Thread thread, ParcelFileDescriptor pfd) {
            super(thread, pfd);
        }
    }
}
