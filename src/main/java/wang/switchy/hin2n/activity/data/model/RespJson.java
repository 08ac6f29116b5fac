package wang.switchy.hin2n.activity.data.model;

/**
 * The common reply of the service: a code (0 is success), a message and untyped data, which
 * the callers re-read with Gson into their own types.
 */
public class RespJson {
    private int code;
    private String message;
    private Object data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RespJson{code=" + code + ", message='" + message + "', data=" + data + "}";
    }
}
