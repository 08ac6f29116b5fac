/*
 * Callbacks handed to Mobile.newSession and the Session constructors; Mobile.proxyEventSink wraps
 * a native-side implementation.
 */
package wang.switchy.hin2n.gomobile.mobile;

public interface EventSink {
    
    void onStateChanged(String oldState, String newState);
    
    void onAuthError(String message);
    
    void onAssignedAddress(String address);
    
    void onRegistrationUpdated(String event);
    
    void onLog(String level, String message);
    
}
