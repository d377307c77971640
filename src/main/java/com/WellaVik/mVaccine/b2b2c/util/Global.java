/*
 * Holds process-wide static settings: message and notification ids, handler action codes, the main
 * bottom banner list and on/off flags. ToastMessage turns an action code into a short toast. It is
 * gated first by bShowToast and, for the config-not-set and network-fail codes, also by
 * bShowWarning.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;

public final class Global {

    public static final String MVACCINE_NOTICE = "";

    /**
     * =============================================== START DEBUG
     * ===============================================
     */
    public static boolean debug = false;
    /**
     * =============================================== END DEBUG
     * ===============================================
     */

    /**
     * =============================================== START MESSAGE
     * ===============================================
     */
    public static final int MESSAGE_ID = 12345;
    public static final int MESSAGE_ID1 = 123456;
    /**
     * =============================================== START Handler Action
     * ===============================================
     */

    public static final int MVACCINE_SHOW_LICENSE = 12;
    /**
     * The action codes 5, 9, 12, 13, 14 and 15 are all distinct, which the switch in ToastMessage
     * relies on to pick a message.
     */
    public static final int MVACCINE_CONFIG_NOT_SET = 5;
    public static final int MVACCINE_CHECK_RT = 15;
    public static final int MVACCINE_LATEST_ENGINE = 9;
    public static final int MVACCINE_LATEST_PATTERN = 13;
    public static final int MVACCINE_NETWORK_FAIL = 14;
    /**
     * These two ids sit apart from the action codes and have no case in ToastMessage.
     */
    public static final int REALTIME_SCAN_NOTI_ID = 13233;
    public static final int HEADUP_ROOTING_NOTI_ID = 481747582;

    /**
     * =============================================== END Handler Action
     * ===============================================
     */

    // banner
    public static ArrayList mainBtmBanners = new ArrayList<BannerEntry>();

    /**
     * When this master switch is false, ToastMessage returns before any toast is built.
     */
    public static boolean bShowToast = true;
    /**
     * This only affects MVACCINE_CONFIG_NOT_SET and MVACCINE_NETWORK_FAIL. The engine, pattern,
     * real-time check and license toasts ignore it.
     */
    public static boolean bShowWarning = true;
    public static int bShowAbout = -1;
    public static int bBackgroundScan = -1;
    public static boolean bDualEngine = false;
    public static boolean checkRootProcess = true;

    public static boolean useBroadcast = true;

    /**
     * For example, ToastMessage(ctx, 14) with bShowToast true and bShowWarning false shows
     * nothing. ToastMessage(ctx, 9) under the same flags shows the latest-engine toast.
     */
    public static void ToastMessage(Context context, int msg) {
        Toast toast = null;
        if (!bShowToast) {
            return;
        }
        // A code with no case, such as REALTIME_SCAN_NOTI_ID, falls through the switch and shows
        // no toast.
        switch (msg) {
            case MVACCINE_CONFIG_NOT_SET:
                if (bShowWarning) {
                    toast = Toast.makeText(context, StringTable.get(""), Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;
            case MVACCINE_LATEST_ENGINE:
                toast = Toast.makeText(context, BannerEntry.get(""), Toast.LENGTH_SHORT);
                toast.show();
                break;
            case MVACCINE_LATEST_PATTERN:
                toast = Toast.makeText(context, BannerEntry.get(""), Toast.LENGTH_SHORT);
                toast.show();
                break;
            case MVACCINE_NETWORK_FAIL:
                if (bShowWarning) {
                    toast = Toast.makeText(context, StringTable.get(""), Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;
            case MVACCINE_CHECK_RT:
                toast = Toast.makeText(context, BannerEntry.get(""), Toast.LENGTH_SHORT);
                toast.show();
                break;
            case MVACCINE_SHOW_LICENSE:
                toast = Toast.makeText(context, StringTable.get(""), Toast.LENGTH_SHORT);
                toast.show();
                break;
        }
        toast = null;
    }
}
