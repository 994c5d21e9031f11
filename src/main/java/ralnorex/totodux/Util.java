/*
 * Checks for a newer app version and keeps the server URL current, builds a stable device
 * identifier, validates input fields and formats traffic sizes. startup fetches a version page
 * from the directory of the stored URL and, on failure, from a fixed fallback host. If the reply
 * carries a second value, that value replaces the "urlx" preference, which getURL returns on every
 * later call. getMacAddr and getURL read the same preferences file through
 * getDefaultSharedPreferences. The remaining helpers hold no state.
 */
package ralnorex.totodux;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import ralnorex.totodux.util.Http;
import ralnorex.totodux.util.Strings;

import com.yarolegovich.lovelydialog.LovelyStandardDialog;

/**
 * This class handles Common and task not specific to an activity/component
 */
public class Util {

    public static String VERSION="380103205";

    /**
     * Read once at class load and used by background to pick a drawable setter that exists on the
     * running API level.
     */
    static final   int  sdk = Build.VERSION.SDK_INT;

    public static int startup(Context context) {
        String updatePage = "appversionj.jsp?id="+43;
        String base = getURL(context);
        int slash = base.lastIndexOf("/");
        if (slash>8) {
            base = base.substring(0, slash + 1);
        }
        StringBuilder response = Http.sendFull(base + updatePage, new String[][]{}, null);
        if (response==null) {
            response=Http.sendFull("https://update.example/" + updatePage, new String[][]{}, null);
        }
        // Stays 0 when both requests return null, so callers comparing against the current version
        // see no update.
        int version = 0;
        if (response != null) {
            Strings s = new Strings(response);
            version = getInteger(s.nextP(), 0);
            String url = s.nextP();
            // Only a non-null second value overwrites the stored URL, so a reply with just a
            // version keeps the previous server.
            if (url != null) {
                SharedPreferences prefs = getDefaultSharedPreferences(context);
                SharedPreferences.Editor prefsedit = prefs.edit();
                prefsedit.putString("urlx", url);
                prefsedit.apply();
            }
        }
        return version;
    }

    public static String getURL(Context context)
    {

        SharedPreferences prefs = getDefaultSharedPreferences(context);
        return prefs.getString("urlx", "https://service.example/auth.jsp");
    }


    /**
     * Returns "wifi" for a Wi-Fi connection and the network's extra info for a mobile one. It
     * returns "" when there is no active network or it is of another type.
     */
    public static String getConnectionInfo(final Context context) {
        String r="";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
              r="wifi";
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                r=activeNetwork.getExtraInfo();
            }
        }
        return r;
    }

    public static String getMacAddr(Context context) {
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        // A cached value wins, so the identifier stays stable after the first successful lookup.
        String mac = prefs.getString("macaddress", null);
        if (mac == null) {
            System.out.println("getting mac from phone");
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Without phone-state permission getDeviceId throws SecurityException. The exception
            // is swallowed so the Android ID fallback runs instead.
            try {
                mac = telephonyManager.getDeviceId();
            } catch (SecurityException e) {
            }
            if (mac == null) {

                mac = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }

            // Only a real identifier is cached. When both sources give null, "" is returned but
            // not stored, so the next call tries again.
            if (mac != null) {
                SharedPreferences.Editor prefsedit = prefs.edit();
                prefsedit.putString("macaddress", mac);
                prefsedit.apply();
            }
            if (mac == null) {
                mac = "";
            }
        }
        return mac;
    }

    /*to check if a input is valid*/
    public static boolean check(String value, String fieldName ,int min, int max, boolean alphanum,EditText text)
    {
        // The first rule that fails sets its message on the field and ends the checks. Null is
        // tested first so the later length and content calls never see null.
        boolean valid = false;

        if(value==null)
        {
            text.setError("No " + fieldName);
        }
        else if(value.length() < min)
        {
            text.setError(" should be at least " + min +" characters");
        }
        else if(value.length()>max)
        {
            text.setError(" exceeds max. no. of characters (MAX: "+ max +")");
        }
        else if(value.contains(">") || value.contains("<"))
        {
            text.setError("< or > not allowed");
        }
        else if(alphanum &&  !value.matches("[A-Za-z0-9_]*"))
        {
            text.setError("Only characters a - z,0 - 9 and underscore are allowed");
        }
        else valid = true;

        return valid;
    }
    public static SharedPreferences getDefaultSharedPreferences(Context c)
    {
        // The name matches the file that PreferenceManager uses for default preferences, so values
        // written elsewhere through that manager are read here too.
        return c.getSharedPreferences(c.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Parses the object's toString. For example, "12" gives 12, while null or "12a" gives def.
     */
    public static int getInteger(Object i, int def) {
        int n= def;
        if (i!=null)
        try {
            n= Integer.parseInt(i.toString());
        } catch (NumberFormatException ignored) {

        } return n;


    }

    public static void alertDialog(Context context, String title, String msg, String postext, String negtext, View.OnClickListener pos, View.OnClickListener neg)
    {
        new LovelyStandardDialog(context, LovelyStandardDialog.ButtonLayout.HORIZONTAL)
                .setTopColorRes(R.color.holo_green_light )
                .setButtonsColorRes(R.color.holo_orange_light )
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(postext, pos)
                .setNegativeButton(negtext, neg)
                .show();
    }

    public static void background(View layout, Context context, int d)
    {
        if(sdk < Build.VERSION_CODES.JELLY_BEAN)
            layout.setBackgroundDrawable(ContextCompat.getDrawable(context, d) );
        else layout.setBackground(ContextCompat.getDrawable(context, d));
    }
    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        if(speed)
            bytes = bytes * 8;
        // Speeds are shown in bits with decimal steps, and volumes in bytes with binary steps.
        int unit = speed ? 1000 : 1024;

        // The exponent is clamped to 0..3. For 0 bytes, the log is negative infinity, which casts
        // to the smallest int and becomes 0. For 1536 bytes, log(1536)/log(1024) ≈ 1.06 gives exp
        // 1 and 1.5 in kilobytes. For a speed of 1500, the 12000 bits give exp 1 and 12.0 in
        // kilobits.
        int exp = Math.max(0,Math.min((int) (Math.log(bytes) / Math.log(unit)),3));
        float bytesUnit = (float) (bytes / Math.pow(unit, exp));
        if (speed) {
            switch (exp) {
                case 0 : return res.getString(R.string.bits_per_second, bytesUnit);
                case 1 : return res.getString(R.string.kbits_per_second, bytesUnit);
                case 2 : return res.getString(R.string.mbits_per_second, bytesUnit);
                default: return res.getString(R.string.gbits_per_second, bytesUnit);
            }
        } else {
            switch(exp) {
                case 0 : return res.getString(R.string.volume_byte, bytesUnit);
                case 1 : return res.getString(R.string.volume_kbyte, bytesUnit);
                case 2 : return res.getString(R.string.volume_mbyte, bytesUnit);
                default: return res.getString(R.string.volume_gbyte, bytesUnit);
            }
        }
    }

}
