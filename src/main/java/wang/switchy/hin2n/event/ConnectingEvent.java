package wang.switchy.hin2n.event;

/**
 * Posted on EventBus when the edge is connecting (see N2NService.reportEdgeStatus).
 */
public class ConnectingEvent {
}
