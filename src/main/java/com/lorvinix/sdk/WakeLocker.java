/*
 * Keeps at most one wake lock for the process in a static field. acquire first releases any lock
 * still held, then takes a new full wake lock that turns the screen on; release clears the field,
 * so a second call does nothing.
 */
package com.lorvinix.sdk;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one wake lock for the whole process, which wakes the device while LorviNix registers.
 */
public abstract class WakeLocker {

    private static final String TAG = "_LorviNix_";
    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, TAG);
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}
