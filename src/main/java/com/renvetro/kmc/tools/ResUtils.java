package com.renvetro.kmc.tools;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Resource look-ups that tolerate a null Context (a detached fragment): they give null or 0.
 */
public class ResUtils {

	public static String getString(Context context, int id) {
		return (context == null) ? null : context.getString(id);
	}

	public static int getColor(Context context, int id) {
		return (context == null) ? 0 : ContextCompat.getColor(context, id);
	}

	public static int getPixel(Context context, int dimenId) {
		return (context == null) ? 0 : context.getResources().getDimensionPixelSize(dimenId);
	}
}
