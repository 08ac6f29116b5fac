package wang.switchy.hin2n.model;

/**
 * Status of the edge engine as the service reports it to the screens.
 */
public class EdgeStatus {

    public enum RunningStatus {
        CONNECTING,             // 正在连接（启动或重新注册中）
        CONNECTED,              // 已连接（已在 supernode 注册）
        SUPERNODE_DISCONNECT,   // 与 supernode 失去联系
        DISCONNECT,             // 未连接
        FAILED                  // 启动或注册失败
    }

    public RunningStatus runningStatus = RunningStatus.DISCONNECT;
}
