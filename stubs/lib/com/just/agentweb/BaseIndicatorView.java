/*
 * Stand-in for AgentWeb's com.just.agentweb.BaseIndicatorView (AgentWeb is not served by Maven
 * Central). Written from the app's callers: the loading indicator AgentWeb lays over the top of
 * the page, shown when a page starts, fed with the progress, hidden when it is done.
 */
package com.just.agentweb;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseIndicatorView extends FrameLayout {

    public BaseIndicatorView(Context context) {
        super(context);
    }

    public abstract void show();

    public abstract void hide();

    /** @param newProgress 0 to 100 */
    public abstract void setProgress(int newProgress);

    /** How the indicator is laid out in AgentWeb's frame, above the web layout. */
    public abstract LayoutParams offerLayoutParams();
}
