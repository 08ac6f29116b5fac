package wang.switchy.hin2n.activity.ui.login;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wang.switchy.hin2n.Await;
import wang.switchy.hin2n.activity.data.model.RespJson;
import wang.switchy.hin2n.api.AccountLoginHelper;

/** Run by the "unresolved-host" execution, in a JVM where no host name resolves. */
@RunWith(RobolectricTestRunner.class)
public class UnresolvedHostLoginTest {

    private String error;

    @Test
    public void unresolvedHostIsReportedAsDnsFailure() {
        AccountLoginHelper.login("demo:phone", "phone-pass", "machine-test", new AccountLoginHelper.LoginCallback() {
            @Override
            public void onSuccess(String u, String p, RespJson respJson, boolean main) {
                error = "success";
            }

            @Override
            public void onError(String message, Throwable throwable) {
                error = message;
            }
        });
        Await.until("login failure", () -> error != null);
        assertEquals("登录失败: DNS解析失败，请检查网络连接", error);
    }
}
