package wang.switchy.hin2n.activity;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Base of the ButterKnife screens. onCreate sets getLayoutId() as the content, binds the views
 * through the subclass's _ViewBinding, then calls initImmersionBar, initData, initView and
 * setListener in that order: the bar and the listeners use bound views, initView reads what
 * initData set, and setListener uses what initView created.
 */
public abstract class NewBaseActivity extends AppCompatActivity {

    protected Activity mActivity;
    private Unbinder mUnbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(getLayoutId());
        mUnbinder = ButterKnife.bind(this);
        initImmersionBar();
        initData();
        initView();
        setListener();
    }

    protected abstract int getLayoutId();

    protected void initImmersionBar() {
    }

    protected void initData() {
    }

    protected void initView() {
    }

    protected void setListener() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }
}
