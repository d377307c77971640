/*
 * Finishes its ResultLogActivity when message 20 arrives; any other message does nothing.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Message 20: the scheduled close of the result screen. */
final class ResultHandler extends Handler {
    private final ResultLogActivity activity;

    ResultHandler(ResultLogActivity activity) {
        // Because it uses the main looper, finish() runs on the UI thread whichever thread sends
        // the message.
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 20) {
            activity.finish();
        }
    }
}
