/*
 * Reports whether a service of the given class is running. It asks ActivityManager for its running
 * services, using Integer.MAX_VALUE so the list is not capped. It then compares each entry's
 * component class name with the class's canonical name and stops at the first match.
 */
package com.renvetro.kmc.tools;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;

import java.util.List;

public class ServiceUtils {

	public static boolean isStartedService(Context context, Class<? extends Service> clazz) {
		boolean result = false;

		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceInfoList = manager.getRunningServices(Integer.MAX_VALUE);

		final String canonicalName = clazz.getCanonicalName();
		for (ActivityManager.RunningServiceInfo serviceInfo : serviceInfoList) {
			String serviceClassName = serviceInfo.service.getClassName();
			if (canonicalName.equals(serviceClassName)) {
				result = true;
				break;
			}
		}

		return result;
	}

}
