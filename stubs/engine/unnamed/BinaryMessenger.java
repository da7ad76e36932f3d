/*
 * Stand-in for the Flutter engine's API (BinaryMessenger): the engine's messenger inside this
 * process. It holds, by channel name, the handler that a MethodChannel of that name set.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
}
