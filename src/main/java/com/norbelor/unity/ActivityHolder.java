/*
 * Keeps one Activity as a weak reference in static state shared with subclasses, and can look up
 * the foreground Activity through the framework's ActivityThread by reflection. setActivity
 * ignores null, so a caller can replace the stored Activity but never clear it, though garbage
 * collection can still clear it, and getActivity then returns null. getCurrentActivity does not
 * touch the stored reference; UPTraceProxy passes its result to setActivity.
 */
package com.norbelor.unity;

import android.app.Activity;

import com.zaltavik.analysis.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class ActivityHolder {
    protected static final String TAG = "UPProxy ===>";

    // Weak, so holding the Activity here does not keep it alive once the system drops it.
    private static WeakReference<Activity> activityRef;

    protected static Activity getActivity() {
        return null == activityRef ? null : activityRef.get();
    }
    protected static void setActivity(Activity activity) {
        if (null == activity) {
            return;
        }

        // The old reference is cleared before the new one is made; setting the same Activity again
        // just wraps it anew.
        if (null != activityRef) {
            activityRef.clear();
        }

        activityRef = new WeakReference<Activity>(activity);
    }

    protected static void log(String tag, String str) {
        LogUtil.log(tag + str);
    }

    // Returns the Activity of the first record in ActivityThread.mActivities whose paused flag is
    // false, with map iteration order deciding between several unpaused ones. Returns null when
    // none is unpaused or when any reflective step throws, for example if a hidden field is
    // absent.
    public static Activity getCurrentActivity() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (final ClassNotFoundException e) {
            e.printStackTrace();
        } catch (final InvocationTargetException e) {
            e.printStackTrace();
        } catch (final NoSuchMethodException e) {
            e.printStackTrace();
        } catch (final NoSuchFieldException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
