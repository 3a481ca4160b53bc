// Stand-in for the Firebase app initializer, which no registry serves: there are no Firebase
// services to start, so it only notes that the app initialized them.
package setup;

import android.content.Context;
import android.util.Log;

public class AppInitializer {
    public static void initialize(Context context) {
        Log.i("AppInitializer", "initialized for " + context.getPackageName());
    }
}
