/*
 * Stand-in for the Flutter engine's API (MethodChannel): a named channel on a BinaryMessenger.
 * invokeMethod is the Dart side's call; only the members the plug-in and its host call.
 */
package unnamed;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler of this channel's name; null removes it. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.handlers.remove(name);
        } else {
            messenger.handlers.put(name, handler);
        }
    }

    /** Hands the call to the handler set for this name, or answers notImplemented without one. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        MethodCallHandler handler = messenger.handlers.get(name);
        if (handler == null) {
            callback.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), callback);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
