/*
 * Builds a page from main_template_view and places content in its fl_container frame; the caller
 * attaches the root returned by getPageView to its own layout.
 */
package wang.switchy.hin2n.template;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import wang.switchy.hin2n.R;

public class MainTitleTemplate extends BaseTemplate {
    private Context mContext;
    private LinearLayout mPageView;
    private FrameLayout mContainerLayout;

    public MainTitleTemplate(Context context, String titleName) {
        super(context);
        mContext = context;
        mPageView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.main_template_view, null);
        mContainerLayout = mPageView.findViewById(R.id.fl_container);
    }

    @Override
    public void setContentView(View contentView) {
        RelativeLayout.LayoutParams contentViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Content is added, not swapped, so calling this twice leaves both views stacked in the
        // frame.
        mContainerLayout.addView(contentView, contentViewLayoutParams);
    }

    @Override
    public View getPageView() {
        return mPageView;
    }
}
