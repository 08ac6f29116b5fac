package wang.switchy.hin2n.template;

import android.content.Context;
import android.view.View;

/**
 * A page shell for BaseActivity: it takes the screen's content view and hands back the whole
 * page, which becomes the activity's content view.
 */
public abstract class BaseTemplate {

    protected Context mContext;

    public BaseTemplate(Context context) {
        mContext = context;
    }

    public abstract void setContentView(View contentView);

    public abstract View getPageView();
}
