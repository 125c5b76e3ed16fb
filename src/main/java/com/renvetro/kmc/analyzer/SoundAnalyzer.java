/*
 * Wraps a set of native analysis calls behind public methods that first check whether the native
 * libraries loaded. The static initializer loads "jksne" and then one of two analyzer libraries
 * chosen by SDK level, and sets the shared availability flag only when every load succeeds. When
 * loading fails, each public method returns a fallback (false or -1) instead of calling a native
 * method, which would throw UnsatisfiedLinkError.
 */
package com.renvetro.kmc.analyzer;

import android.os.Build;

import com.renvetro.kmc.tools.AppLog;

public class SoundAnalyzer {
    //----------------------------------------------------------------
    //  CONSTANTS
    //----------------------------------------------------------------
    private static final String TAG = SoundAnalyzer.class.getSimpleName();


    //----------------------------------------------------------------
    //  PRIVATE FIELDS
    //----------------------------------------------------------------
    private static boolean _isAvailable = false;

    /**
     * None of these int fields is read or written by the Java methods in this class.
     */
    private int _nativeContextAnalyzer;
    private int _nativeContextDecoder;
    private int _nativeContextThreadInfo;
    private int _nativeContextFilePath1;
    private int _nativeContextFilePath2;
    private int _nativeContextGenreName;
    private int _nativeContextFileFree;


    //----------------------------------------------------------------
    //  PUBLIC METHODS
    //----------------------------------------------------------------
    public static boolean isAvailable() {
        return _isAvailable;
    }

    //wrapper
    private native boolean Prepare(String path, String genre, long mode);
    /**
     * Returns false without entering native code when the libraries did not load; otherwise the
     * result is whatever the native Prepare reports.
     */
    public boolean prepare(String path, String genre, long mode) {
        if (!SoundAnalyzer.isAvailable()) {
            return false;
        }
        return Prepare(path, genre, mode);
    }

    private native boolean Start(int durationSecond);
    public boolean start(int durationSecond) {
        if (!SoundAnalyzer.isAvailable()) {
            return false;
        }
        return Start(durationSecond);
    }

    private native boolean Cancel();
    public boolean cancel() {
        if (!SoundAnalyzer.isAvailable()) {
            return false;
        }
        return Cancel();
    }

    private native boolean IsRunning();
    public boolean isRunning() {
        if (!SoundAnalyzer.isAvailable()) {
            return false;
        }
        return IsRunning();
    }

    private native int GetProgress();
    /**
     * Returns -1 instead of calling native code when the libraries did not load; getMood and
     * getSabiPosition follow the same rule.
     */
    public int getProgress() {
        if (!SoundAnalyzer.isAvailable()) {
            return -1;
        }
        return GetProgress();
    }

    private native int GetMood();
    public int getMood() {
        if (!SoundAnalyzer.isAvailable()) {
            return -1;
        }
        return GetMood();
    }

    private native int GetSabiPosition();
    public int getSabiPosition() {
        if (!SoundAnalyzer.isAvailable()) {
            return -1;
        }
        return GetSabiPosition();
    }

    private native boolean Finalize();
    /**
     * The result of the native Finalize is ignored: this returns true whenever the libraries are
     * available and false only when they are not.
     */
    public boolean destroy() {
        if (isAvailable() == false) {
            return false;
        }

        Finalize();
        return true;
    }

    //----------------------------------------------------------------
    //  STATIC INITIALIZER
    //----------------------------------------------------------------
    static {
        try {
            System.loadLibrary("jksne");
            // Picks the analyzer backend by platform level: API 14 (Ice Cream Sandwich) and later
            // load the OpenSL ES variant, and earlier releases load the stagefright one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                System.loadLibrary("soundanalyzer_opensles");
            } else {
                System.loadLibrary("soundanalyzer_stagefright");
            }

            // Reached only when both loadLibrary calls succeed; a failure in either jumps to the
            // catch and leaves the flag false, so the class still initializes and every wrapper
            // falls back.
            _isAvailable = true;
        } catch (UnsatisfiedLinkError e) {
            AppLog.e(TAG, "<<<<<<<<<< loadLibrary failed >>>>>>>>>>\n" + e);
        }
    }
}
