package wang.switchy.hin2n.entity;

/**
 * One row of the device detail list: a label on the left and its value on the right.
 */
public class DeviceDetail {
    private String leftText;
    private String rightText;

    public DeviceDetail(String leftText, String rightText) {
        this.leftText = leftText;
        this.rightText = rightText;
    }

    public String getLeftText() {
        return leftText;
    }

    public String getRightText() {
        return rightText;
    }
}
