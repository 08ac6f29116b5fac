package wang.switchy.hin2n.event;

/**
 * Posted on EventBus when the edge has stopped or failed (see N2NService.reportEdgeStatus), and
 * after a remote shutdown command stopped the VPN.
 */
public class StopEvent {
}
