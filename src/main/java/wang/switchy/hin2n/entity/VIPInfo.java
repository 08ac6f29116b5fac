/*
 * Mutable holder pairing a VIP flag with an expiry time kept as an unparsed String; both are set
 * in the constructor and can be replaced through setters without any validation.
 */
package wang.switchy.hin2n.entity;

public class VIPInfo {
    private boolean isVip;
    private String vipExpireTime;

    public VIPInfo(boolean isVip, String vipExpireTime) {
        this.isVip = isVip;
        this.vipExpireTime = vipExpireTime;
    }

    public boolean isVip() {
        return isVip;
    }

    public void setVip(boolean vip) {
        isVip = vip;
    }

    public String getVipExpireTime() {
        return vipExpireTime;
    }

    public void setVipExpireTime(String vipExpireTime) {
        this.vipExpireTime = vipExpireTime;
    }
}
