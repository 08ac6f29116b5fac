/*
 * A single Robolectric test for a JVM where no host name resolves, so logging in fails at the
 * lookup. The login click is expected to run network diagnostics and show a report dialog. The
 * test checks the dialog title, the connectivity and DNS lines of the report, and the failure
 * toast. It then checks that confirming removes the report.
 */
package wang.switchy.hin2n.activity.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import wang.switchy.hin2n.Await;
import wang.switchy.hin2n.R;
import wang.switchy.hin2n.tool.PrivacyPolicyManager;

/** Run by the "unresolved-host" execution, in a JVM where no host name resolves. */
@RunWith(RobolectricTestRunner.class)
public class UnresolvedHostLoginTest {

    @Test
    public void loginRunsTheNetworkDiagnosticsAndShowsTheirReport() {
        // Consent is recorded first so the login click goes straight to the network call instead
        // of the consent dialog.
        PrivacyPolicyManager.getInstance().agreePrivacyPolicy();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.btn_check).performClick();
        ((EditText) activity.findViewById(R.id.et_username)).setText("demo:phone");
        ((EditText) activity.findViewById(R.id.et_password)).setText("phone-pass");
        activity.findViewById(R.id.login).performClick();

        View decor = activity.getWindow().getDecorView();
        // The report comes only after the failed lookup, off the main thread, so the test polls
        // until its content view is attached to the window.
        Await.until("the diagnostics report", () -> decor.findViewById(R.id.tv_content) != null);
        assertEquals("网络诊断结果", ((TextView) decor.findViewById(R.id.tv_title)).getText().toString());
        String report = ((TextView) decor.findViewById(R.id.tv_content)).getText().toString();
        // The whole report is the failure message, so a mismatch shows what the diagnostics
        // actually wrote.
        assertTrue(report, report.contains("网络连接: 正常") && report.contains("DNS解析: 失败"));
        assertEquals("登录失败: DNS解析失败，请检查网络连接", ShadowToast.getTextOfLatestToast());

        decor.findViewById(R.id.btn_confirm).performClick();
        // Removal is awaited too, since confirming may close the dialog asynchronously.
        Await.until("the report closed", () -> decor.findViewById(R.id.tv_content) == null);
    }
}
