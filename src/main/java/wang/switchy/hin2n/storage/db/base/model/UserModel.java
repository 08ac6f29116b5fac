package wang.switchy.hin2n.storage.db.base.model;

/**
 * The logged-in account (table USER_MODEL), with the device id it logged in from.
 */
public class UserModel {
    private Long id;
    private String username;
    private String password;
    private String deviceTxt;

    public UserModel() {
    }

    public UserModel(Long id, String username, String password, String deviceTxt) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.deviceTxt = deviceTxt;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDeviceTxt() {
        return deviceTxt;
    }

    public void setDeviceTxt(String deviceTxt) {
        this.deviceTxt = deviceTxt;
    }
}
