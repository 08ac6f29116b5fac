/*
 * Robolectric tests drive the about screen and NewWebViewActivity. Robolectric records a started
 * activity without launching it, so the intent from the privacy policy row is captured and built
 * by hand through openWeb. findWebView then searches the view tree for the WebView, whose shadow
 * reports the last URL it was asked to load. The second test passes a URL extra directly and adds
 * two history entries through the WebView shadow. This shows the back button stepping back a page,
 * and the close button then finishing the activity.
 */
package wang.switchy.hin2n.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import wang.switchy.hin2n.R;
import wang.switchy.hin2n.activity.ui.setting.SettingAboutActivity;

/** The web page screen (fixed pages by type, a custom URL, back and close) and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class WebAndAboutTest {

    /**
     * Depth-first search in child order that returns the first WebView met, or null when the
     * subtree holds none.
     */
    static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * setClass fixes the target component, so a bare new Intent and a captured intent both launch
     * NewWebViewActivity. setup() runs the lifecycle to resumed, so the page load has been
     * requested before the caller checks it.
     */
    private static NewWebViewActivity openWeb(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), NewWebViewActivity.class);
        return Robolectric.buildActivity(NewWebViewActivity.class, intent).setup().get();
    }

    @Test
    public void aboutShowsVersionAndOpensFixedPagesByType() {
        SettingAboutActivity about = Robolectric.buildActivity(SettingAboutActivity.class).setup().get();
        assertEquals("版本 6.0.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

        about.findViewById(R.id.rl_private_policy).performClick();
        Intent started = shadowOf(about).getNextStartedActivity();
        // The captured intent still carries the page-type extra set by the about screen, which is
        // what selects the privacy policy URL and title here.
        NewWebViewActivity web = openWeb(started);

        assertEquals(NewWebViewActivity.PRIVATE_POLICY_URL,
                shadowOf(findWebView(web.findViewById(R.id.container))).getLastLoadedUrl());
        assertEquals(web.getString(R.string.private_policy), web.mTitleTextView.getText().toString());
    }

    @Test
    public void customUrlIsLoadedAndBackThenCloseLeave() {
        NewWebViewActivity web = openWeb(new Intent()
                .putExtra(NewWebViewActivity.WEB_VIEW_URL, "https://vpnsite.example/custom.html"));
        WebView webView = findWebView(web.mLinearLayout);
        assertEquals("https://vpnsite.example/custom.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals("the layout's own title stays", web.getString(R.string.app_name), web.mTitleTextView.getText().toString());

        // the engine's history after following a link on the page
        shadowOf(webView).pushEntryToHistory("https://vpnsite.example/custom.html");
        shadowOf(webView).pushEntryToHistory("https://vpnsite.example/next.html");
        // With two entries in the history, back moves to the earlier page instead of leaving, so
        // getUrl reports the custom page again.
        web.mBackBtn.performClick();
        assertEquals("https://vpnsite.example/custom.html", webView.getUrl());

        // Close finishes the screen whatever the history holds.
        web.mCloseBtn.performClick();
        assertTrue(web.isFinishing());
    }
}
