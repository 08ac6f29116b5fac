package wang.switchy.hin2n.event;

/**
 * Posted by N2NService when a new connection log file is started.
 */
public class LogChangeEvent {

    private final String txtPath;

    public LogChangeEvent(String txtPath) {
        this.txtPath = txtPath;
    }

    public String getTxtPath() {
        return txtPath;
    }
}
