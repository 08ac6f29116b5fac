package wang.switchy.hin2n.activity.ui.login;

/**
 * What the login screen shows of a user: the text it toasts.
 */
class LoggedInUserView {
    private String displayName;

    LoggedInUserView(String displayName) {
        this.displayName = displayName;
    }

    String getDisplayName() {
        return displayName;
    }
}
