package wang.switchy.hin2n.event;

/**
 * Posted on EventBus when the edge has lost its supernode (see N2NService.reportEdgeStatus).
 */
public class SupernodeDisconnectEvent {
}
