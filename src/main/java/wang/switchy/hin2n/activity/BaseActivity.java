package wang.switchy.hin2n.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import wang.switchy.hin2n.template.BaseTemplate;

/**
 * Base of the template screens: the page shell comes from createTemplate(), the layout of
 * getContentLayout() is placed inside it, and the shell becomes the content view before
 * doOnCreate runs, so doOnCreate can look up the views of both at once.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Context mContext;
    protected BaseTemplate mTemplate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // createTemplate reads mContext, so it is set first.
        mContext = this;
        mTemplate = createTemplate();
        View contentView = LayoutInflater.from(this).inflate(getContentLayout(), null);
        mTemplate.setContentView(contentView);
        setContentView(mTemplate.getPageView());
        doOnCreate(savedInstanceState);
    }

    protected abstract BaseTemplate createTemplate();

    protected abstract void doOnCreate(Bundle savedInstanceState);

    protected abstract int getContentLayout();
}
