package com.bralatro.megafon.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * Dialog builders and small formatting helpers shared by the screens.
 */
public class UITools {

    /**
     * Starts an alert with an icon, a title and a message; the caller adds the buttons and the
     * cancelable flag, then creates and shows it.
     *
     * @param iconResId    drawable of the icon, or 0 for none
     * @param titleResId   string of the title, or 0 for none
     * @param messageResId string of the message, or 0 for a title-only alert
     */
    public static AlertDialog.Builder buildStandardAlert(Context context, int iconResId, int titleResId, int messageResId) {
        return buildStandardAlert(context, iconResId,
                titleResId != 0 ? context.getString(titleResId) : null,
                messageResId != 0 ? context.getString(messageResId) : null);
    }

    /**
     * The same as {@link #buildStandardAlert(Context, int, int, int)}, with the title and message
     * given as text; a null title or message is left out.
     */
    public static AlertDialog.Builder buildStandardAlert(Context context, int iconResId, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (iconResId != 0) {
            builder.setIcon(iconResId);
        }
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        return builder;
    }

    /**
     * Starts an alert that shows a spinning progress indicator beside an optional text. It has no
     * buttons; the caller adds any it needs, or dismisses the dialog itself.
     *
     * @param titleResId   string of the title, or 0 for none
     * @param messageResId string shown beside the spinner, or 0 for the spinner alone
     */
    public static AlertDialog.Builder buildStandardProgressAlert(Context context, int titleResId, int messageResId) {
        AlertDialog.Builder builder = buildStandardAlert(context, 0, titleResId, 0);

        Resources res = context.getResources();
        int padding = (int) dp2px(res, 16);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        layout.addView(spinner);

        if (messageResId != 0) {
            TextView text = new TextView(context);
            text.setText(messageResId);
            text.setPadding(padding, 0, 0, 0);
            layout.addView(text);
        }
        applyTypeface(CommonResources.getNormalTypeface(), layout);

        builder.setView(layout);
        return builder;
    }

    /**
     * Sets the typeface on every TextView in the tree under the view (the view itself included).
     * A null view is ignored. A null typeface means the fonts are not loaded yet: they are loaded
     * from the assets and the normal (Roboto Light) typeface is used; if that fails, nothing is
     * changed.
     */
    public static void applyTypeface(Typeface typeface, View view) {
        if (view == null) {
            return;
        }
        if (typeface == null) {
            CommonResources.loadResources(view.getContext());
            typeface = CommonResources.getNormalTypeface();
            if (typeface == null) {
                return;
            }
        }
        CommonResources.applyTypeface(typeface, view);
    }

    /**
     * Converts density-independent pixels to pixels; negative values stay negative.
     */
    public static float dp2px(Resources res, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }

    /**
     * Takes a speed in bytes per second and returns it in megabits per second, with the given
     * number of decimals and without a unit, e.g. 1,537,500 with 1 decimal gives "12.3".
     */
    public static String formatSpeed(long speed, int decimals) {
        StringBuilder pattern = new StringBuilder("###,###,##0");
        if (decimals > 0) {
            pattern.append('.');
            for (int i = 0; i < decimals; i++) {
                pattern.append('0');
            }
        }
        double mbit = speed * 8d / 1000000d;
        return new DecimalFormat(pattern.toString()).format(mbit);
    }

    /**
     * Returns the network generation, "2G", "3G" or "4G", of a TelephonyManager network type, or
     * "Unknown".
     */
    public static String getNetworkClass(int telephonyNetworkType) {
        switch (telephonyNetworkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            default:
                return "Unknown";
        }
    }
}
