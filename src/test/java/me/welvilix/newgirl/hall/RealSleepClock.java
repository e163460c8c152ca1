package me.welvilix.newgirl.hall;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's clock with a SystemClock.sleep that really waits, as on a device: ShowPicActivity's
 * danmaku thread sleeps between comments, and Robolectric's sleep returns at once.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so the sleeping danmaku thread can still see it was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
