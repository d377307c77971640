/*
 * Hands package installs and updates on to OnInstallService.
 */
package com.WellaVik.mVaccine.b2b2c.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.WellaVik.mVaccine.b2b2c.service.OnInstallService;

/**
 * Starts the install-time scan when a package is added or replaced.
 */
public class ScanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions, and broadcasts without a data URI, are ignored.
        if ((Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action))
                && intent.getData() != null) {
            Intent service = new Intent(context, OnInstallService.class);
            // The data URI, of the form package:NAME, carries the package to scan;
            // OnInstallService reads NAME from it.
            service.setData(intent.getData());
            context.startService(service);
        }
    }
}
