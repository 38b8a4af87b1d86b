/*
 * until checks a condition up to 200 times. Each round advances the main looper's clock 50 ms and
 * sleeps 25 ms, giving worker threads about 5 s of real time and 10 s of looper time. settle waits
 * until no looper other than the main one is busy or has a task due within the next second.
 */
package standin;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Waits for the SDK's worker threads: runs the main looper and moves its clock until the condition holds. */
public final class Wait {
    public static boolean until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (condition.call()) return true;
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        return condition.call();
    }

    /** Lets the SDK's threads run what is due soon: Robolectric drops their queued messages after each test. */
    public static void settle() throws Exception {
        assertTrue(until(() -> {
            for (Looper l : ShadowLooper.getAllLoopers()) {
                long next = shadowOf(l).getNextScheduledTaskTime().toMillis();
                // A next time of 0 means nothing is scheduled, so it does not hold settle back.
                if (l != Looper.getMainLooper() && (!shadowOf(l).isIdle() || next > 0 && next < SystemClock.uptimeMillis() + 1000)) return false;
            }
            return true;
        }));
    }
}
