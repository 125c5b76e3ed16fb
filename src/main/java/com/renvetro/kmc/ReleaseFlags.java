/*
 * Holds a single compile-time build flag, with debug mode turned off.
 */
package com.renvetro.kmc;

public class ReleaseFlags
{
    public static final boolean DEBUG_MODE = false;
}
