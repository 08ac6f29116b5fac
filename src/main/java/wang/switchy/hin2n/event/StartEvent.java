package wang.switchy.hin2n.event;

/**
 * Posted on EventBus when the edge reports it is connected (see N2NService.reportEdgeStatus).
 */
public class StartEvent {
}
