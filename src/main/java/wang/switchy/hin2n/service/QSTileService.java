/*
 * Keeps a quick-settings tile in step with the edge service's link state and passes taps on
 * through the EventBus. While the system shows the tile, onStartListening subscribes and seeds the
 * tile from N2NService's current status. LinkEvents then repaint it on the main thread, and
 * onStopListening unsubscribes. A tap posts the tile's current state rather than a command.
 */
package wang.switchy.hin2n.service;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import wang.switchy.hin2n.event.LinkEvent;
import wang.switchy.hin2n.event.QSTileEvent;
import wang.switchy.hin2n.model.EdgeStatus;

/**
 * Quick-settings tile: a tap asks the main screen to connect or disconnect (QSTileEvent); while the
 * tile is shown it follows LinkEvent (2 = connected, shown active).
 */
public class QSTileService extends TileService {

    @Override
    public void onStartListening() {
        super.onStartListening();
        // EventBus throws if the same subscriber registers twice, so this check covers repeated
        // onStartListening calls.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        N2NService service = N2NService.INSTANCE;
        // With no running service instance, the tile shows inactive.
        showLinkState(service != null && service.getCurrentStatus() == EdgeStatus.RunningStatus.CONNECTED ? 2 : 1);
    }

    @Override
    public void onStopListening() {
        EventBus.getDefault().unregister(this);
        super.onStopListening();
    }

    @Override
    public void onClick() {
        super.onClick();
        Tile tile = getQsTile();
        EventBus.getDefault().post(new QSTileEvent(tile == null ? Tile.STATE_UNAVAILABLE : tile.getState()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkEvent(LinkEvent linkEvent) {
        showLinkState(linkEvent.getState());
    }

    private void showLinkState(int linkState) {
        Tile tile = getQsTile();
        if (tile == null) {
            return;
        }
        // Any state other than 2 maps to inactive, and updateTile is needed for the change to
        // reach the system UI.
        tile.setState(linkState == 2 ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }
}
