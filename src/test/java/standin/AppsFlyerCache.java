/*
 * Reads every file in the app's AFRequestCache folder and parses each line starting with data= as
 * one JSON request, so one file can yield several requests. A missing folder gives an empty list.
 */
package standin;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The requests AppsFlyer cached offline; requests made in the same (Robolectric) millisecond share one file. */
public final class AppsFlyerCache {
    public static List<JSONObject> requests(Context context) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        File[] files = new File(context.getFilesDir(), "AFRequestCache").listFiles();
        for (File f : files == null ? new File[0] : files) {
            for (String line : Files.readAllLines(f.toPath())) {
                if (line.startsWith("data=")) list.add(new JSONObject(line.substring(5)));
            }
        }
        return list;
    }
}
