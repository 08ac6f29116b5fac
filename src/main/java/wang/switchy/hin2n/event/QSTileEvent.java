package wang.switchy.hin2n.event;

/**
 * Posted by the quick-settings tile when it is tapped; state is the tile's state at the tap.
 */
public class QSTileEvent {

    private final int state;

    public QSTileEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
