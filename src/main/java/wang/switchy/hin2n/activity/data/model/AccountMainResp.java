package wang.switchy.hin2n.activity.data.model;

/**
 * Reply of the main-account check: on success the data holds the member account ("name:member")
 * and its password, which are then logged in as usual.
 */
public class AccountMainResp {
    private int code;
    private String message;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String uuid;
        private String password;

        public String getUuid() {
            return uuid;
        }

        public String getPassword() {
            return password;
        }
    }
}
