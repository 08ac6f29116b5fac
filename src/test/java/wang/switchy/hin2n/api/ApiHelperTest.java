/*
 * Robolectric tests of the ApiHelper and LoginDataSource calls. callback resets the shared result
 * fields and returns a callback that fills them, and awaitData waits for a reply, fails on any
 * error and returns the data as a map. The tests cover the account check, adding a MAC followed by
 * reading the networking config, and enabling port forwarding, each with one rejected case.
 */
package wang.switchy.hin2n.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.Random;

import wang.switchy.hin2n.Await;
import wang.switchy.hin2n.activity.data.LoginDataSource;
import wang.switchy.hin2n.activity.data.Result;

/** The calls ApiHelper and LoginDataSource offer, answered by the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest {

    private Object data;
    private String error;
    private boolean done;

    /**
     * Each request needs a fresh call here, because done, data and error are shared by all
     * requests in a test.
     */
    private ApiHelper.ApiCallback callback() {
        done = false;
        data = null;
        error = null;
        return new ApiHelper.ApiCallback() {
            @Override
            public void onSuccess(Object d) {
                data = d;
                done = true;
            }

            @Override
            public void onError(String e) {
                error = e;
                done = true;
            }
        };
    }

    /**
     * Waits for either callback and fails if it was the error, so callers read the map fields
     * directly.
     */
    private Map<?, ?> awaitData() {
        Await.until("api reply", () -> done);
        assertEquals(null, error);
        return (Map<?, ?>) data;
    }

    @Test
    public void checkAccountV3() {
        ApiHelper.checkAccountV3("demo:phone", "phone-pass", "machine-test", callback());
        assertEquals("demo-office", awaitData().get("network_name"));

        // A main account name sent to this member-only check is expected to fail with a message
        // that refers to member accounts.
        ApiHelper.checkAccountV3("demo", "phone-pass", "machine-test", callback());
        Await.until("api reply", () -> done);
        assertTrue(error, error.contains("成员账号"));
    }

    @Test
    public void networkingConfigAndMacOfTheMember() {
        // The address is random on each run, so the config check cannot pass on a MAC left from an
        // earlier run. The leading 02 byte stays fixed.
        String mac = String.format("02:00:00:%02x:%02x:%02x", new Random().nextInt(256),
                new Random().nextInt(256), new Random().nextInt(256));
        // The MAC is sent in upper case, and the config below returns it in the lower case
        // String.format produced.
        Result<Object> added = new LoginDataSource().addMac("demo:laptop", mac.toUpperCase());
        assertTrue(added.toString(), added instanceof Result.Success);
        assertTrue(new LoginDataSource().addMac("demo:laptop", "not-a-mac") instanceof Result.Error);

        // The padded username must still find the member whose MAC was just added.
        ApiHelper.getNetworkingConfigV7(" demo:laptop ", "laptop-pass", callback());
        Map<?, ?> config = awaitData();
        assertEquals("office-secret-key", config.get("password"));
        // The networking IP comes back with its /24 prefix length.
        assertTrue(String.valueOf(config.get("networking_ip")).matches("10\\.88\\.0\\.\\d+/24"));
        assertEquals(mac, config.get("mac_address"));
    }

    @Test
    public void updateForwardStatus() {
        ApiHelper.updateForwardStatus("demo:phone", "phone-pass", ApiConstants.FORWARD_STATUS_ENABLE, "15000", callback());
        Map<?, ?> rule = awaitData();
        assertEquals("enable", rule.get("status"));
        assertEquals("10.88.0.10", rule.get("target_ip"));

        // Port "1" is rejected, and the error text names the port.
        ApiHelper.updateForwardStatus("demo:phone", "phone-pass", ApiConstants.FORWARD_STATUS_ENABLE, "1", callback());
        Await.until("api reply", () -> done);
        assertTrue(error, error.contains("1"));
    }
}
