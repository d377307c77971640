package com.solrelia.smartmedic;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

/**
 * Remote-control app detection: remote-control apps drive the screen through an accessibility service.
 */
public final class ManagerController {
	/** true when an app outside the system image offers an accessibility service */
	public static boolean isDetected(Context context) {
		return nonSystemService(context, false);
	}

	/** true when such a service is switched on */
	public static boolean isActive(Context context) {
		return nonSystemService(context, true);
	}

	private static boolean nonSystemService(Context context, boolean enabledOnly) {
		AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		List<AccessibilityServiceInfo> services = enabledOnly
				? am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
				: am.getInstalledAccessibilityServiceList();
		for (AccessibilityServiceInfo info : services) {
			ApplicationInfo ai = info.getResolveInfo().serviceInfo.applicationInfo;
			if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
				return true;
		}
		return false;
	}
}
