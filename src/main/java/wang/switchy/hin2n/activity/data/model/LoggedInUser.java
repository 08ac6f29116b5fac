package wang.switchy.hin2n.activity.data.model;

/**
 * Reply of the old client login: the member's network (address, name, key) and its supernode,
 * from which LoginActivity.addUser builds a stored network setting.
 */
public class LoggedInUser {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String networking_ip;
        private String network_name;
        private String password;
        private String supernode_address;

        public String getNetworking_ip() {
            return networking_ip;
        }

        public String getNetwork_name() {
            return network_name;
        }

        public String getPassword() {
            return password;
        }

        public String getSupernode_address() {
            return supernode_address;
        }
    }
}
