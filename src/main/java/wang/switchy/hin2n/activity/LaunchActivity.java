/*
 * Runs the splash screen's startup flow: a short delay later it checks privacy consent and,
 * without it, shows a modal agree-or-disagree dialog. After consent it tries to log in
 * automatically with the newest stored account, and on success goes to the main screen; in all
 * other cases it goes to the login screen. Two flags shared with a 5-second watchdog stop the app
 * from hanging on this screen when neither the dialog nor the login flow has started. A successful
 * auto-login rewrites the local user table and the MMKV store before navigating.
 */
package wang.switchy.hin2n.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.kongzue.dialogx.dialogs.CustomDialog;
import com.kongzue.dialogx.interfaces.OnBindView;
import com.tencent.mmkv.MMKV;

import java.util.HashSet;
import java.util.Set;

import wang.switchy.hin2n.Hin2nApplication;
import wang.switchy.hin2n.R;
import wang.switchy.hin2n.activity.data.model.RespJson;
import wang.switchy.hin2n.activity.ui.login.LoginActivity;
import wang.switchy.hin2n.api.AccountLoginHelper;
import wang.switchy.hin2n.devicelibrary.utils.FileUtils;
import wang.switchy.hin2n.storage.db.base.UserModelDao;
import wang.switchy.hin2n.storage.db.base.model.UserModel;
import wang.switchy.hin2n.tool.ClientInfoUploadHelper;
import wang.switchy.hin2n.tool.ExternalLinkHelper;
import wang.switchy.hin2n.tool.PasswordCipher;
import wang.switchy.hin2n.tool.PrivacyPolicyManager;
import wang.switchy.hin2n.tool.xlog.XLog;
import wang.switchy.hin2n.user.UserSingleton;

public class LaunchActivity extends AppCompatActivity {

    /**
     * Used as both the extra's key and its value, so a target activity only needs to check that
     * the key is present to know it was opened from here.
     */
    public static  String FLAG = "LaunchActivity";
    private static String TAG = "LoginActivity";

    // 标志位：协议窗口是否已弹出、是否已进入后续流程（用于启动超时判断）
    private boolean dialogShown = false;
    /**
     * Set at the start of proceedAfterPrivacyConsent, before any network call, so a slow
     * auto-login is not cut off by the watchdog.
     */
    private boolean isProceeding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        // The 100 ms delay defers the check until onCreate has returned and the layout is set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkPrivacyAndProceed();
            }
        }, 100);

        // Watchdog: after 5 s, if the consent dialog never opened and the consent flow never
        // started, the user is sent to login instead of being left on the splash screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!dialogShown && !isProceeding) {
                    XLog.e(TAG, "启动超时，强制跳转到登录页");
                    gotoLogin();
                }
            }
        }, 5000);
    }

    /**
     * 检查隐私政策，如果需要，显示弹窗；如果已同意，则继续后续逻辑
     */
    private void checkPrivacyAndProceed()
    {
        try {
            XLog.e(TAG, "checkPrivacyAndProceed: 开始检查隐私政策");
            // Read here and again in checkAccount; only the agree button in the dialog changes it.
            boolean hasAgreed = PrivacyPolicyManager.getInstance().hasAgreedPrivacyPolicy();
            XLog.e(TAG, "checkPrivacyAndProceed: hasAgreed = " + hasAgreed);

            if (!hasAgreed) {
                // 未同意隐私政策，弹出隐私政策窗口
                XLog.e(TAG, "用户未同意隐私政策，弹出隐私政策窗口");
                showPrivacyPolicyDialog();
            } else {
                // 已经同意，则执行后续的用户自动登录逻辑
                proceedAfterPrivacyConsent();
            }
        } catch (Exception e) {
            XLog.e(TAG, "checkPrivacyAndProceed 异常: " + e.getMessage());
            e.printStackTrace();
            // 出现异常时，跳转到登录页
            gotoLogin();
        }
    }

    /**
     * 弹出隐私政策弹窗
     */
    private void showPrivacyPolicyDialog()
    {
        // 设置标志位
        dialogShown = true;

        try {
            XLog.e(TAG, "showPrivacyPolicyDialog: 开始显示弹窗");

            // The dialog library inflates the given layout and hands it to onBind, where all
            // wiring happens.
            CustomDialog.show(new OnBindView<CustomDialog>(R.layout.layout_login_protocol_view) {
                @Override
                public void onBind(CustomDialog dialog, View v) {
                    XLog.e(TAG, "showPrivacyPolicyDialog: onBind 被调用");

                    try {
                        // Without this, dismissing the dialog by tapping outside or pressing back
                        // would leave neither button pressed, and the flow would stop on the
                        // splash screen.
                        dialog.setCancelable(false);

                        TextView tv_text = v.findViewById(R.id.tv_text);

                        String protocol_title_1 = "《用户服务协议》";
                        String protocol_title_2 = "《隐私政策》";

                        SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder();
                        mSpannableStringBuilder.append(tv_text.getText().toString());
                        String text = tv_text.getText().toString();

                        // Offsets are taken from the plain text, which has the same characters as
                        // the builder. For example, a title preceded by three characters gives
                        // position_1 = 3 and position_2 = 3 + 8 = 11, since the title is eight
                        // characters long.
                        int position_1 = text.indexOf(protocol_title_1);
                        int position_2 = position_1 + protocol_title_1.length();
                        // indexOf returns -1 when the title is missing, so position_4 would come
                        // out as 5. The check below skips the span so that a bogus range is never
                        // applied.
                        int position_3 = text.indexOf(protocol_title_2);
                        int position_4 = position_3 + protocol_title_2.length();

                        if (position_1 >= 0) {
                            ClickableSpan clickableSpan1 = new ClickableSpan() {
                                @Override
                                public void onClick(@NonNull View view) {
                                    ExternalLinkHelper.open(LaunchActivity.this, "https://docs.appvendor.example/#/terms");
                                }
                            };
                            // The clickable span and the colour span share one range, so exactly
                            // the coloured title responds to taps.
                            mSpannableStringBuilder.setSpan(clickableSpan1, position_1, position_2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(
                                    ContextCompat.getColor(LaunchActivity.this, R.color.website));
                            mSpannableStringBuilder.setSpan(foregroundColorSpan1, position_1, position_2,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }

                        if (position_3 >= 0) {
                            ClickableSpan clickableSpan2 = new ClickableSpan() {
                                @Override
                                public void onClick(@NonNull View view) {
                                    ExternalLinkHelper.open(LaunchActivity.this, "https://docs.appvendor.example/#/privacy");
                                }
                            };
                            mSpannableStringBuilder.setSpan(clickableSpan2, position_3, position_4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            ForegroundColorSpan foregroundColorSpan2 = new ForegroundColorSpan(
                                    ContextCompat.getColor(LaunchActivity.this, R.color.website));
                            mSpannableStringBuilder.setSpan(foregroundColorSpan2, position_3, position_4,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }

                        // A transparent highlight stops a tapped link from staying visibly
                        // selected.
                        tv_text.setHighlightColor(Color.TRANSPARENT);
                        tv_text.setText(mSpannableStringBuilder);
                        // ClickableSpan only receives taps when the TextView uses a link movement
                        // method.
                        tv_text.setMovementMethod(LinkMovementMethod.getInstance());

                        Button disagreeBtn = v.findViewById(R.id.btn_disagree);
                        Button agreeBtn = v.findViewById(R.id.btn_agree);

                        disagreeBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                XLog.e(TAG, "用户拒绝隐私政策，退出应用");
                                dialog.dismiss();
                                Toast.makeText(LaunchActivity.this, "您已拒绝用户协议与隐私政策，应用将退出", Toast.LENGTH_SHORT).show();
                                // The 1.5 s delay lets the toast appear before the activity
                                // finishes and System.exit ends the whole process.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                        System.exit(0);
                                    }
                                }, 1500);
                            }
                        });

                        agreeBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                XLog.e(TAG, "用户同意隐私政策");
                                // Consent is stored first, and the SDKs are started only
                                // afterwards, so they never start before agreement.
                                // proceedAfterPrivacyConsent then runs with consent already
                                // recorded, which is what lets checkAccount's own check pass.
                                PrivacyPolicyManager.getInstance().agreePrivacyPolicy();
                                Hin2nApplication.getInstance().initThirdPartySdks();
                                dialog.dismiss();
                                proceedAfterPrivacyConsent();
                            }
                        });

                    } catch (Exception e) {
                        XLog.e(TAG, "showPrivacyPolicyDialog onBind 异常: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });

            XLog.e(TAG, "showPrivacyPolicyDialog: CustomDialog.show 调用完成");
        } catch (Exception e) {
            XLog.e(TAG, "showPrivacyPolicyDialog 异常: " + e.getMessage());
            e.printStackTrace();
            // 出现异常时直接跳转到登录页
            gotoLogin();
        }
    }

    /**
     * 用户已同意隐私政策后继续后续逻辑（自动登录或跳转到登录页）
     */
    private void proceedAfterPrivacyConsent()
    {
        isProceeding = true;

        // 如果登录信息未被清除，则尝试自动登录
        if (!UserSingleton.getInstance().isLoginCleared()) {
            UserModelDao userModelDao = Hin2nApplication.getInstance().getDaoSession().getUserModelDao();
            // Sorting by descending Id with a limit of 1 picks the most recently inserted account.
            // unique() yields null on an empty table, which leads to login.
            UserModel userModel = userModelDao.queryBuilder().orderDesc(UserModelDao.Properties.Id).limit(1).unique();
            if (userModel != null) {
                checkAccount(userModel.getUsername(), userModel.getPassword());
            } else {
                gotoLogin();
            }
        } else {
            // 跳转到登录页
            gotoLogin();
        }
    }

    /**
     * 跳转到登录页
     */
    private void gotoLogin()
    {
        // Every route to login goes through this 1 s delay. finish() removes the splash screen
        // from the back stack, so pressing back from login does not return here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(LaunchActivity.this, LoginActivity.class);
                intent.putExtra(FLAG,FLAG);
                startActivity(intent);
                finish();
            }
        }, 1000);
    }

    private void gotoMain() {
        XLog.e(TAG, "gotoMain called");
        // post queues the start for a later turn of the message loop instead of running it inside
        // the login callback; a failure there is only logged.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    XLog.e(TAG, "Starting NewMainActivity");
                    // 直接跳转到 NewMainActivity
                    Intent intent = new Intent(LaunchActivity.this, NewMainActivity.class);
                    intent.putExtra(FLAG,FLAG);
                    startActivity(intent);
                    XLog.e(TAG, "NewMainActivity started, finishing LaunchActivity");
                    finish();
                } catch (Exception e) {
                    XLog.e(TAG, "Error in gotoMain: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    private void checkAccount(String userName, String pwd) {
        XLog.e(TAG, "checkAccount called with username: " + userName);
        // Consent is checked again because the login request sends device information read by
        // FileUtils.getSDDeviceTxt().
        if (PrivacyPolicyManager.getInstance().hasAgreedPrivacyPolicy()) {
            // 使用封装好的自动登录方法
            AccountLoginHelper.login(
                    userName,
                    pwd,
                    FileUtils.getSDDeviceTxt(),
                    new AccountLoginHelper.LoginCallback() {
                        @Override
                        public void onSuccess(String loginUserName, String loginPwd, RespJson response, boolean mainAccountLogin) {
                            // 请求成功
                            XLog.e(TAG, "checkAccount onResponse called");
                            XLog.e(TAG, "自动登录结果：" + response.getCode() + ", " + response.getMessage() + ", 登录方式=" + (mainAccountLogin ? "主账号" : "成员账号"));
                            UserModelDao userModelDao = Hin2nApplication.getInstance().getDaoSession().getUserModelDao();
                            // Clearing the table before inserting keeps exactly one row, the
                            // account that just logged in. The null id lets the database assign
                            // the key, so the next launch's descending-Id query finds this row.
                            userModelDao.deleteAll();
                            userModelDao.insert(new UserModel(null, loginUserName, loginPwd, FileUtils.getSDDeviceTxt()));

                            // decodeStringSet returns null when the key has never been written,
                            // for example on the first successful login.
                            Set<String> loginedUsernames = MMKV.defaultMMKV().decodeStringSet(LoginActivity.kLoginedUsersKey);
                            if (loginedUsernames == null) {
                                loginedUsernames = new HashSet<>();
                            }
                            if (!loginedUsernames.contains(loginUserName)) {
                                loginedUsernames.add(loginUserName);
                            }
                            // The password, encrypted, is stored under the username as key, and the
                            // username is added to the set of logged-in users.
                            MMKV.defaultMMKV().encode(loginUserName, PasswordCipher.encrypt(loginPwd));
                            MMKV.defaultMMKV().encode(LoginActivity.kLoginedUsersKey, loginedUsernames);

                            // The in-memory singleton is filled before the upload and the
                            // navigation, so later screens see the logged-in user.
                            UserSingleton.getInstance().setUser(loginUserName,loginPwd);

                            // 登录成功后上传客户端信息
                            ClientInfoUploadHelper.uploadAfterLogin(LaunchActivity.this, loginUserName, loginPwd);

                            XLog.e(TAG, "自动登录成功，准备跳转到主页");
                            gotoMain();
                        }

                        @Override
                        public void onError(String message, Throwable t) {
                            // 请求失败
                            XLog.e(TAG, "checkAccount onFailure: " + message);
                            // Any login failure, whether from the network or from the server, ends
                            // on the login screen after the message is shown.
                            updateUiWithUser(message);
                        }
                    });
        } else {
            XLog.e(TAG, "用户未同意隐私政策，不能收集设备信息");
            gotoLogin();
        }
    }



    /**
     * Shows the given text, here an error message, as a long toast on the application context so
     * that it outlives this activity. It then schedules the jump to login.
     */
    private void updateUiWithUser(String welcome) {
        Toast.makeText(getApplicationContext(), welcome, Toast.LENGTH_LONG).show();
        gotoLogin();
    }


}
