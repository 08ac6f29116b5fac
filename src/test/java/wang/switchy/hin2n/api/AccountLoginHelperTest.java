/*
 * Robolectric tests of AccountLoginHelper.login. The login helper resets the result fields, stores
 * what the callback reports in them, and waits until either callback sets done. The tests check
 * that member and main account logins resolve to the member's name and password, and how each kind
 * of failure is turned into a message.
 */
package wang.switchy.hin2n.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wang.switchy.hin2n.Await;
import wang.switchy.hin2n.activity.data.model.RespJson;

/** Logins through AccountLoginHelper against the API stand-in, and its error branches. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginHelperTest {

    private String user;
    private String password;
    /**
     * Boxed so the assertions compare against Boolean.TRUE and FALSE. Like password, it is not
     * reset by login and keeps the last successful value.
     */
    private Boolean mainAccount;
    private String error;
    private boolean done;

    private void login(String username, String pwd, String machineId) {
        done = false;
        user = null;
        error = null;
        AccountLoginHelper.login(username, pwd, machineId, new AccountLoginHelper.LoginCallback() {
            @Override
            public void onSuccess(String u, String p, RespJson respJson, boolean main) {
                assertEquals(0, respJson.getCode());
                user = u;
                password = p;
                mainAccount = main;
                done = true;
            }

            @Override
            public void onError(String message, Throwable throwable) {
                error = message;
                done = true;
            }
        });
        Await.until("login reply", () -> done);
    }

    @Test
    public void memberAccountLogsInAndMainAccountResolvesToItsMember() {
        // Surrounding spaces and a full-width colon are expected to normalise to the plain member
        // name.
        login(" demo：phone ", "phone-pass", "machine-test");
        assertNull(error);
        assertEquals("demo:phone", user);
        assertEquals(Boolean.FALSE, mainAccount);

        // The main account name and password resolve to the member account's name and password,
        // with main reported as true.
        login("demo", "demo-main-pass", "machine-test");
        assertNull(error);
        assertEquals("demo:phone", user);
        assertEquals("phone-pass", password);
        assertEquals(Boolean.TRUE, mainAccount);
    }

    @Test
    public void errorsBecomeMessages() {
        // An empty password and an empty machine id each produce their own message.
        login("demo:phone", "", "machine-test");
        assertEquals("账号或密码不能为空", error);
        login("demo:phone", "phone-pass", "");
        assertEquals("设备ID不能为空", error);
        // codes the stand-in computes: 2001 for a wrong password, 1004 for a blank one
        login("demo:phone", "wrong", "machine-test");
        assertEquals("用户名或密码错误", error);
        login("demo:phone", " ", "machine-test");
        assertEquals("请输入密码", error);
        // a main account's error is the server's own message
        login("demo", "wrong", "machine-test");
        assertEquals("用户名或密码错误", error);
        assertNull(user);
    }
}
