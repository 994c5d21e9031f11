package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import ralnorex.totodux.R;
import ralnorex.totodux.Util;
import ralnorex.totodux.activity.MainActivity;
import ralnorex.totodux.core.CoreService;

/**
 * Stand-in for the part of Android that Robolectric leaves to a device: it hands CoreService's
 * binder to bindService, delivers each startService intent to CoreService.onStartCommand and
 * answers the VPN consent (the intent from VpnService.prepare) with RESULT_OK. The VPN interface
 * is VpnInterface. It opens MainActivity with the sign-in URL setting (urlx) pointed at the given
 * server, and prints the screen each time it changes.
 */
public class Host implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public final CoreService service;
    public MainActivity activity;
    private int startId;
    private String screen = "";

    public Host(WebServer server) {
        VpnInterface.current = null;
        Util.getDefaultSharedPreferences(app).edit().putString("urlx", server.url("/auth.jsp")).commit();
        service = Robolectric.buildService(CoreService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), service.onBind(null));
        reopen();
    }

    /** Opens MainActivity anew, as the user does on coming back to the app. */
    public void reopen() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs what is due: the main thread's queue, started services, the VPN consent. */
    public void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists each bindService intent here too; the app's own starts carry an action.
            if (intent.getAction() != null) service.onStartCommand(intent, 0, ++startId);
        }
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked != null && asked.intent.filterEquals(VpnService.prepare(activity))) {
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        }
        shadowOf(Looper.getMainLooper()).idle();
        String now = screen();
        if (!now.equals(screen)) System.out.println(screen = now);
    }

    /** Runs until the condition holds; false when it still does not after the given time. */
    public boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            run();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    public TextView text(int id) {
        return activity.findViewById(id);
    }

    public String screen() {
        TextView status = text(R.id.status);
        int color = status.getCurrentTextColor();
        return "[status: " + status.getText() + (color == Color.RED ? " (red)" : color == Color.GREEN ? " (green)" : "")
                + "] [state: " + text(R.id.connection_state).getText()
                + "] [speed: " + text(R.id.speed).getText().toString().replace('\n', ' ')
                + "] [button: " + text(R.id.connecttext).getText()
                + "] [toast: " + ShadowToast.getTextOfLatestToast() + "]"
                + (((EditText) text(R.id.pin)).getError() == null ? "" : " [PIN: " + ((EditText) text(R.id.pin)).getError() + "]");
    }

    /** Stops the service, as the device does when the app goes. */
    @Override
    public void close() {
        service.onStartCommand(new Intent(CoreService.ACTION_DISCONNECT), 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
