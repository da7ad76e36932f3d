/*
 * Stand-in for the Flutter engine's API (FlutterPlugin and its binding): the engine is the host
 * program that loads this plug-in, and no registry serves it. Only the members the plug-in calls.
 */
package unnamed;

import android.content.Context;

/** A plug-in that the engine attaches and detaches. */
public interface FlutterPlugin {

    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /** What the host hands a plug-in: the application context and the engine's messenger. */
    final class FlutterPluginBinding {
        private final Context applicationContext;
        private final BinaryMessenger binaryMessenger;

        public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger) {
            this.applicationContext = applicationContext;
            this.binaryMessenger = binaryMessenger;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }
    }
}
