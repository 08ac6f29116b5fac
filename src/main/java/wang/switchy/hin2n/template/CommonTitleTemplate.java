/*
 * Wraps a caller's content view in the main_template_view page. The constructor inflates the page
 * and finds its fl_container, setContentView puts content into that container, and getPageView
 * returns the page root for the caller to attach.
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

public class CommonTitleTemplate extends BaseTemplate {
    private Context mContext;
    private LinearLayout mPageView;
    private RelativeLayout mTitleLayout;
    private FrameLayout mContainerLayout;

    public CommonTitleTemplate(Context context, String titleName) {
        super(context);
        mContext = context;
        mPageView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.main_template_view, null);
        mContainerLayout = mPageView.findViewById(R.id.fl_container);
    }

    public void setTitleText(int resid) {

    }

    public void setTitleText(String titleName) {

    }

    @Override
    public void setContentView(View contentView) {
        RelativeLayout.LayoutParams contentViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Each call adds another full-size child instead of replacing the last one, so repeated
        // calls stack views in the frame.
        mContainerLayout.addView(contentView, contentViewLayoutParams);
    }

    @Override
    public View getPageView() {
        return mPageView;
    }

}
