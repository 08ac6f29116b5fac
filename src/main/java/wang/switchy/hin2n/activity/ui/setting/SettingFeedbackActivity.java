/*
 * Collects feedback. initView finds the two fields. The submit listener trims both, refuses an
 * empty description with a toast, and otherwise passes them to LogUploadHelper.uploadLog.
 */
package wang.switchy.hin2n.activity.ui.setting;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.gyf.immersionbar.ImmersionBar;

import wang.switchy.hin2n.R;
import wang.switchy.hin2n.activity.NewBaseActivity;
import wang.switchy.hin2n.tool.LogUploadHelper;

/**
 * 意见反馈: a description of the problem and an optional contact, sent with the log archive by
 * LogUploadHelper, which shows the upload's result.
 */
public class SettingFeedbackActivity extends NewBaseActivity {

    private EditText mDescriptionET;
    private EditText mContactET;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting_feedback;
    }

    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
        ImmersionBar.with(this).statusBarDarkFont(true).init();
    }

    @Override
    protected void initView() {
        super.initView();
        mDescriptionET = findViewById(R.id.et_description);
        mContactET = findViewById(R.id.et_contact);
    }

    @Override
    protected void setListener() {
        super.setListener();
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String description = mDescriptionET.getText().toString().trim();
                // A description of only spaces trims to empty and is refused too. The contact is
                // not checked, so an empty one is passed on as it is.
                if (description.length() == 0) {
                    Toast.makeText(getApplicationContext(), "请描述遇到的问题", Toast.LENGTH_SHORT).show();
                    return;
                }
                LogUploadHelper.uploadLog(mActivity, description, mContactET.getText().toString().trim());
            }
        });
    }
}
