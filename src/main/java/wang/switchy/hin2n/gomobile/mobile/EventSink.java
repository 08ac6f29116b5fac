package wang.switchy.hin2n.gomobile.mobile;

/**
 * Passed to newSession and to the Session constructors to receive state, auth, address,
 * registration and log events as strings.
 */
public interface EventSink {
    
    void onStateChanged(String value, String value1);
    
    void onAuthError(String value);
    
    void onAssignedAddress(String value);
    
    void onRegistrationUpdated(String value);
    
    void onLog(String value, String value1);
    
}
