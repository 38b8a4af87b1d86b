// Stand-in for Google Play services on the device: a Robolectric shadow of
// GoogleApiAvailability.isGooglePlayServicesAvailable that answers available (0) unless a test's
// own call to answer() sets an error code. The served library's other methods run as they are.
package standin;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(GoogleApiAvailability.class)
public class PlayServices {
    private static int result = ConnectionResult.SUCCESS;

    /** The code the next checks get, as Play services on the device would give it. */
    public static void answer(int connectionResult) {
        result = connectionResult;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // The context is ignored, where the real method checks the Play services installed on the
        // device.
        return result;
    }

    @Resetter
    public static void reset() {
        result = ConnectionResult.SUCCESS;
    }
}
