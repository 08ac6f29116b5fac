package wang.switchy.hin2n.event;

/**
 * Link state shown outside the main screen (the quick-settings tile): 2 = connected, 1 = any
 * other state.
 */
public class LinkEvent {

    private final int state;

    public LinkEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
