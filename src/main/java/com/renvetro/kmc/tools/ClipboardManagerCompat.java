package com.renvetro.kmc.tools;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

/**
 * ClipboardManagerCompat class. The purpose of this class is to adapt copying to the clipboard to
 * all Android platforms.
 */
public class ClipboardManagerCompat {
    /**
     * Sets the string to clipboard.
     */
    @SuppressLint("InlinedApi")
    public static void setMessage(Context context, String message) {
        // The framework ClipboardManager and ClipData exist only from Honeycomb on, so older
        // platforms fall back to the text-only android.text variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // For Android 3.0 (Honeycomb) or upper
            ClipboardManager clipboard = (ClipboardManager)context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData.Item item = new ClipData.Item(message);
                String[] mimeType = { ClipDescription.MIMETYPE_TEXT_PLAIN };
                // "text_data" is the clip label, and the one item is tagged as plain text.
                // setPrimaryClip replaces whatever clip was held before.
                ClipData data = new ClipData("text_data", mimeType, item);
                clipboard.setPrimaryClip(data);
            }
        } else {
            // For Android before Honeycomb
            android.text.ClipboardManager clipboard =
                    (android.text.ClipboardManager)context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(message);
        }
    }
}
