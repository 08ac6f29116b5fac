/*
 * Immutable error event; a missing or null message becomes the empty string, so getMessage never
 * returns null.
 */
package wang.switchy.hin2n.event;

public class ErrorEvent {

    private final String message;

    public ErrorEvent() {
        this("");
    }

    public ErrorEvent(String message) {
        if (message == null) {
            message = "";
        }
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
