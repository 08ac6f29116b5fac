package wang.switchy.hin2n.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.just.agentweb.BaseIndicatorView;

/**
 * The thin loading bar AgentWeb lays over the top of NewWebViewActivity's page: shown when a page
 * starts, filled with the load progress, hidden when the page is done.
 */
public class CoolIndicatorLayout extends BaseIndicatorView {

    private final ProgressBar mProgressBar;

    public CoolIndicatorLayout(Context context) {
        super(context);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        addView(mProgressBar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setVisibility(View.GONE);
    }

    @Override
    public void show() {
        mProgressBar.setProgress(0);
        setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(View.GONE);
    }

    @Override
    public void setProgress(int newProgress) {
        mProgressBar.setProgress(newProgress);
    }

    @Override
    public LayoutParams offerLayoutParams() {
        // 3 dp high, across the top of the page.
        int height = (int) (3 * getResources().getDisplayMetrics().density + 0.5f);
        return new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
    }
}
