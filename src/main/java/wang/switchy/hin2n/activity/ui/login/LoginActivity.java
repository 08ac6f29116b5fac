/*
 * Signs a user in from a username and password screen, then stores the account and opens the main
 * screen. onCreate binds the views, fills the fields from the newest stored user row and wires the
 * listeners; the login button stays enabled only while both fields hold text. Login runs at once
 * when the consent checkbox is ticked; otherwise a consent dialog appears, and its agree button
 * records consent, starts the third-party SDKs and then logs in. checkAccount passes the
 * credentials to AccountLoginHelper. Its success callback replaces the stored user row, saves the
 * username set and the encrypted password in MMKV, starts MQTT and opens the main screen after one
 * second. Its error callback may run network diagnostics. The listeners and onResume share the
 * isChecked flag and the mList dropdown entries.
 */
package wang.switchy.hin2n.activity.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.gyf.immersionbar.ImmersionBar;
import com.kingja.supershapeview.view.SuperShapeLinearLayout;
import com.kongzue.dialogx.dialogs.CustomDialog;
import com.kongzue.dialogx.dialogs.PopMenu;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.OnBindView;
import com.kongzue.dialogx.interfaces.OnMenuItemClickListener;
import com.tencent.mmkv.MMKV;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import wang.switchy.hin2n.Hin2nApplication;
import wang.switchy.hin2n.R;
import wang.switchy.hin2n.activity.LaunchActivity;
import wang.switchy.hin2n.activity.NewMainActivity;
import wang.switchy.hin2n.activity.data.model.LoggedInUser;
import wang.switchy.hin2n.activity.data.model.RespJson;
import wang.switchy.hin2n.api.AccountLoginHelper;
import wang.switchy.hin2n.devicelibrary.utils.FileUtils;
import wang.switchy.hin2n.model.EdgeCmd;
import wang.switchy.hin2n.mqtt.MqttConstants;
import wang.switchy.hin2n.mqtt.MqttManager;
import wang.switchy.hin2n.mqtt.MqttMessageHandler;
import wang.switchy.hin2n.mqtt.model.MqttMessage;
import wang.switchy.hin2n.storage.db.base.N2NSettingModelDao;
import wang.switchy.hin2n.storage.db.base.UserModelDao;
import wang.switchy.hin2n.storage.db.base.model.N2NSettingModel;
import wang.switchy.hin2n.storage.db.base.model.UserModel;
import wang.switchy.hin2n.tool.ClientInfoUploadHelper;
import wang.switchy.hin2n.tool.ExternalLinkHelper;
import wang.switchy.hin2n.tool.NetworkDiagnostics;
import wang.switchy.hin2n.tool.PasswordCipher;
import wang.switchy.hin2n.tool.PrivacyPolicyManager;
import wang.switchy.hin2n.tool.xlog.XLog;
import wang.switchy.hin2n.user.UserSingleton;

public class LoginActivity extends AppCompatActivity {

    /**
     * Tag for the XLog and Log calls; the success and navigation path logs with the literal string
     * "LoginActivity" instead.
     */
    private static String TAG = "LoginActivity";

    private LoginViewModel loginViewModel;
    /**
     * Assigned only in addUser, which builds a new network setting and inserts it.
     */
    private N2NSettingModel mN2NSettingModel;
    /**
     * Newest stored user row, loaded once in onCreate to prefill the two fields.
     */
    private UserModel userModel;
    Button loginButton;
    ProgressBar loadingProgressBar = null;

    EditText usernameEditText;
    EditText passwordEditText;
    Button usernameListBtn;
    Button passwordVisiableBtn;
    TextView websiteTextView;
    TextView protocolTextView;
    Button checkButton;
    TextView forgetPasswordBtn;

    SuperShapeLinearLayout usernameContainer;

    /**
     * Consent state. It starts false. Prefill from a stored user or the agree button sets it true,
     * and the checkbox flips it. Login shows the consent dialog while it is false.
     */
    private boolean isChecked;

    static String kUserNameKey = "kUserNameKey";
    static String kPasswordKey = "kPasswordKey";

    /**
     * MMKV key of the string set of emails that logged in successfully; checkAccount writes it and
     * onResume reads it into the dropdown.
     */
    public static String kLoginedUsersKey = "kLoginedUsersKey";

    private SharedPreferences mHin2nSp;
    private SharedPreferences.Editor mHin2nEdit;

    /**
     * Entries shown by the username PopMenu; onResume rebuilds them from the MMKV set under
     * kLoginedUsersKey.
     */
    private List<CharSequence> mList = new ArrayList<>();
    /**
     * Set to this activity first thing in onCreate; the consent dialog's span colour lookup reads
     * it.
     */
    protected Activity mContext;

    /**
     * Order matters: views are found before any listener or prefill touches them. The text
     * watchers are attached before the prefill, so the prefill's setText calls run them; the
     * prefill then sets the button state explicitly anyway.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_login);

        ImmersionBar.with(this)
                .statusBarColorInt(Color.WHITE)
                .autoDarkModeEnable(true)
                .init();

        // Private preferences file named "Hin2n"; its editor is created once here and kept in a
        // field.
        mHin2nSp = getSharedPreferences("Hin2n", MODE_PRIVATE);
        mHin2nEdit = mHin2nSp.edit();

        // The factory supplies LoginViewModel's constructor arguments; the provider scopes the
        // instance to this activity.
        loginViewModel = ViewModelProviders.of(this, new LoginViewModelFactory())
                .get(LoginViewModel.class);

        usernameContainer = findViewById(R.id.container_username);
        usernameEditText = findViewById(R.id.et_username);
        usernameListBtn = findViewById(R.id.bt_username_list);
        passwordEditText = findViewById(R.id.et_password);
        passwordVisiableBtn = findViewById(R.id.bt_password_visiable);
        websiteTextView = findViewById(R.id.tv_websit);
        protocolTextView = findViewById(R.id.tv_protocol);
        checkButton = findViewById(R.id.btn_check);
        forgetPasswordBtn = findViewById(R.id.tv_forgetPwd);
        loginButton = findViewById(R.id.login);
        loadingProgressBar = findViewById(R.id.loading);

        usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Login is clickable only when both fields hold at least one character. This
                // watcher sees its own new text in s but must read the password field directly.
                // For example, username "a" with an empty password leaves the button disabled;
                // typing "x" into the password then enables it through the other watcher.
                if (s.length() > 0 && passwordEditText.getText().length()>0){
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirror of the username watcher: the new password text in s plus the current
                // username text decide the button state.
                if (s.length() > 0 && usernameEditText.getText().length()>0){
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips consent and swaps the icon to match; onResume repaints the icon from the
                // same flag.
                isChecked = !isChecked;
                if (isChecked){
                    checkButton.setBackgroundResource(R.mipmap.ic_checked);
                }else {
                    checkButton.setBackgroundResource(R.mipmap.ic_unchecked);
                }
            }
        });


        usernameListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the remembered emails anchored under the username container. Picking one
                // fills only the username field, so the password field keeps whatever it held.
                PopMenu.show(usernameContainer,mList)
                        .setOffScreen(false)
                        .setRadius(8)
                        .setPressedIndex(0)
                        .setOverlayBaseView(false)
                        .setAlignGravity(Gravity.CENTER | Gravity.BOTTOM)
                        .setOnMenuItemClickListener(new OnMenuItemClickListener<PopMenu>() {
                            @Override
                            public boolean onClick(PopMenu dialog, CharSequence text, int index) {
                                usernameEditText.setText(text);
                                return false;
                            }
                        });
            }
        });


        passwordVisiableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check compares against exactly TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, the
                // value the else branch sets. The hidden branch ORs in TYPE_CLASS_TEXT and so
                // never matches, which makes successive clicks alternate. A layout type equal to
                // neither value goes to the show branch on the first click.
                if (passwordEditText.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD){
                    /**
                     * 隐藏密码
                     */
                    passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    passwordVisiableBtn.setBackgroundResource(R.mipmap.ic_new_pwd);
                } else {
                    /**
                     * 显示密码
                     */
                    passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordVisiableBtn.setBackgroundResource(R.mipmap.ic_new_pwd_visiable);
                }
                // Puts the caret after the last character once the input type changes, so typing
                // continues at the end.
                passwordEditText.setSelection(passwordEditText.getText().length());
            }
        });

        setWebsite();
        setProtocol();

        UserModelDao userModelDao = Hin2nApplication.getInstance().getDaoSession().getUserModelDao();
        // Ordering by Id descending with limit 1 picks the most recently inserted row.
        // checkAccount deletes all rows before inserting, so normally there is one. unique()
        // yields null on an empty table, which the else branch handles.
        userModel = userModelDao.queryBuilder().orderDesc(UserModelDao.Properties.Id).limit(1).unique();
        // A stored user counts as earlier consent: the checkbox is ticked and login is enabled
        // without typing.
        if (userModel != null){
            usernameEditText.setText(userModel.getUsername());
            passwordEditText.setText(userModel.getPassword());
            loginButton.setEnabled(true);
            isChecked = true;
            checkButton.setBackgroundResource(R.mipmap.ic_checked);
        } else {
            loginButton.setEnabled(false);
        }

        // A null result is ignored. Otherwise the observer hides the spinner, shows the error
        // toast or the welcome toast, and then sets RESULT_OK and finishes in both cases.
        loginViewModel.getLoginResult().observe(this, new Observer<LoginResult>() {
            @Override
            public void onChanged(@Nullable LoginResult loginResult) {
                if (loginResult == null) {
                    return;
                }
                loadingProgressBar.setVisibility(View.GONE);
                if (loginResult.getError() != null) {
                    showLoginFailed(loginResult.getError());
                }
                if (loginResult.getSuccess() != null) {
                    updateUiWithUser(loginResult.getSuccess());
                }
                setResult(Activity.RESULT_OK);

                //Complete and destroy login activity
                finish();
            }
        });


        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without consent, login waits for the dialog's agree button; the disagree button
                // only closes the dialog and leaves isChecked false.
                if (!isChecked){
                    CustomDialog.show(new OnBindView<CustomDialog>(R.layout.layout_login_protocol_view) {
                        @Override
                        public void onBind(CustomDialog dialog, View v) {
                            // Builds link spans over the text the dialog layout supplies.
                            TextView tv_text = v.findViewById(R.id.tv_text);

                            SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder();
                            mSpannableStringBuilder.append(tv_text.getText().toString());

                            ClickableSpan mClickableSpan = new ClickableSpan() {
                                @Override
                                public void onClick(@NonNull View view) {
                                    ExternalLinkHelper.open(LoginActivity.this, "https://doc.vpn-service.example/#/privacy");
                                }
                            };
                            // Offsets 21 to 26 and 28 to the end are character positions in the
                            // layout's wording, so editing that text means moving them. If the
                            // text is shorter than 28 characters, setSpan throws
                            // IndexOutOfBoundsException.
                            mSpannableStringBuilder.setSpan(mClickableSpan, 21, 26, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            tv_text.setHighlightColor(Color.TRANSPARENT);
                            tv_text.setText(mSpannableStringBuilder);
                            tv_text.setMovementMethod(LinkMovementMethod.getInstance());
                            // The colour spans are added after the first setText, and the later
                            // setText hands the builder over again with all four spans.
                            ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.website));
                            mSpannableStringBuilder.setSpan(mForegroundColorSpan, 21, 26, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                            ClickableSpan mClickableSpan2 = new ClickableSpan() {
                                @Override
                                public void onClick(@NonNull View view) {
                                    ExternalLinkHelper.open(LoginActivity.this, "https://doc.vpn-service.example/#/terms");
                                }
                            };
                            // The second link runs from offset 28 to the current builder length,
                            // so it always reaches the last character.
                            mSpannableStringBuilder.setSpan(mClickableSpan2, 28, mSpannableStringBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            ForegroundColorSpan mForegroundColorSpan2 = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.website));
                            mSpannableStringBuilder.setSpan(mForegroundColorSpan2, 28, mSpannableStringBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            tv_text.setText(mSpannableStringBuilder);

                            Button disagreeBtn = v.findViewById(R.id.btn_disagree);
                            Button agreeBtn = v.findViewById(R.id.btn_agree);

                            disagreeBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });

                            agreeBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // Consent is recorded and the third-party SDKs start before
                                    // the checkbox is ticked and the login request goes out.
                                    PrivacyPolicyManager.getInstance().agreePrivacyPolicy();
                                    XLog.e(TAG, "用户已同意隐私政策");

                                    //初始化第三方
                                    Hin2nApplication.getInstance().initThirdPartySdks();


                                    isChecked = true;
                                    checkButton.setBackgroundResource(R.mipmap.ic_checked);

                                    doLogin();

                                    // Dismissal comes after doLogin, which has already shown the
                                    // wait dialog.
                                    dialog.dismiss();
                                }
                            });

                        }
                    });
                } else {
                    // Consent was given earlier, so login goes straight to checkAccount.
                    doLogin();
                }
            }
        });

        forgetPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开网页让用户找回密码
                ExternalLinkHelper.open(LoginActivity.this, "https://vpn-service.example/user/recover-password.html");
            }
        });

        getIntent().getStringExtra(LaunchActivity.FLAG);
    }

    private void doLogin() {

        // Full-width colons in the username become ASCII colons, so "user：2" is sent as "user:2".
        // Nothing is trimmed, and the password is sent exactly as typed.
        String username = usernameEditText.getText().toString().replace("：", ":");
        String password = passwordEditText.getText().toString();
        checkAccount(username, password);
    }

    /**
     * Runs each time the screen returns, so emails added by a successful login appear in the
     * dropdown. The list is cleared only when the stored set is non-empty; a missing or empty set
     * leaves the previous entries in place.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Set<String> usernames = MMKV.defaultMMKV().decodeStringSet(kLoginedUsersKey);
        if (usernames != null && !usernames.isEmpty()){
            mList.clear();

            // Entries follow the iteration order of the set MMKV returns.
            for (String username : usernames) {
                mList.add(username);
            }

        }

        // Repaints the checkbox from isChecked so the icon matches the flag after the activity
        // resumes.
        if (isChecked){
            checkButton.setBackgroundResource(R.mipmap.ic_checked);
        } else {
            checkButton.setBackgroundResource(R.mipmap.ic_unchecked);
        }
    }

    /**
     * Makes the website label a link from offset 6 to the end of its layout text. This needs at
     * least six characters, or setSpan throws.
     */
    private void setWebsite() {
        SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder();
        mSpannableStringBuilder.append(websiteTextView.getText().toString());

        ClickableSpan mClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                ExternalLinkHelper.open(LoginActivity.this, "https://vpn-service.example/");
            }
        };
        // Link and colour spans cover the same range; the closing setText shows both.
        mSpannableStringBuilder.setSpan(mClickableSpan, 6, mSpannableStringBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        websiteTextView.setHighlightColor(Color.TRANSPARENT);
        websiteTextView.setText(mSpannableStringBuilder);
        websiteTextView.setMovementMethod(LinkMovementMethod.getInstance());

        ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.website));
        mSpannableStringBuilder.setSpan(mForegroundColorSpan, 6, mSpannableStringBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        websiteTextView.setText(mSpannableStringBuilder);
    }

    /**
     * Turns two ranges of the protocol label into links: offsets 8 to 12 and offset 15 to the end,
     * tied to the label's wording in the layout.
     */
    private void setProtocol() {
        SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder();
        mSpannableStringBuilder.append(protocolTextView.getText().toString());

        ClickableSpan mClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                ExternalLinkHelper.open(LoginActivity.this, "https://doc.vpn-service.example/#/privacy");
            }
        };
        mSpannableStringBuilder.setSpan(mClickableSpan, 8, 12, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        protocolTextView.setHighlightColor(Color.TRANSPARENT);
        protocolTextView.setText(mSpannableStringBuilder);
        protocolTextView.setMovementMethod(LinkMovementMethod.getInstance());

        ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.website));
        mSpannableStringBuilder.setSpan(mForegroundColorSpan, 8, 12, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        ClickableSpan mClickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                ExternalLinkHelper.open(LoginActivity.this, "https://doc.vpn-service.example/#/terms");
            }
        };
        // The second range is measured from the builder length, so it extends to whatever the
        // layout text ends with.
        mSpannableStringBuilder.setSpan(mClickableSpan2, 15, mSpannableStringBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ForegroundColorSpan mForegroundColorSpan2 = new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.website));
        mSpannableStringBuilder.setSpan(mForegroundColorSpan2, 15, mSpannableStringBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        protocolTextView.setText(mSpannableStringBuilder);
    }

    /**
     * Shows the display name in a long toast. The error path of checkAccount also uses it,
     * wrapping the error message in LoggedInUserView, so the toast then shows the error text.
     */
    private void updateUiWithUser(LoggedInUserView model) {
        String welcome = model.getDisplayName();
        Toast.makeText(getApplicationContext(), welcome, Toast.LENGTH_LONG).show();
        loadingProgressBar.setVisibility(View.GONE);
    }

    /**
     * errorString is a string resource id: Toast.makeText with an int resolves it. A null Integer
     * would throw NullPointerException when unboxed.
     */
    private void showLoginFailed(@StringRes Integer errorString) {
        loadingProgressBar.setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 跳转到指定Activity的工具方法
     */
    public void openActivity(Class<?> targetActivityClass) {
        // Finishing right after startActivity removes the login screen from the back stack. Any
        // exception is logged and swallowed, so the user stays on this screen.
        try {
            android.util.Log.e("LoginActivity", "openActivity called with: " + targetActivityClass.getName());
            Intent intent = new Intent(LoginActivity.this, targetActivityClass);
            android.util.Log.e("LoginActivity", "Intent created: " + intent.toString());
            startActivity(intent);
            android.util.Log.e("LoginActivity", "startActivity called successfully");
            finish();
            android.util.Log.e("LoginActivity", "finish() called");
        } catch (Exception e) {
            android.util.Log.e("LoginActivity", "Error in openActivity: " + e.getMessage(), e);
            e.printStackTrace();
        }
    }

    
    /**
     * 初始化MQTT连接
     * @param username 用户名
     * @param password 密码
     */
    private void initMqtt(String username, String password) {
        // The manager and the message handler both get the application context, so they are not
        // tied to this activity. The listener is set before connect so the first status changes
        // are logged.
        try {
            // 初始化MQTT管理器
            MqttManager mqttManager = MqttManager.getInstance();
            mqttManager.init(getApplicationContext());
            
            // 初始化消息处理器
            MqttMessageHandler messageHandler = MqttMessageHandler.getInstance();
            messageHandler.init(getApplicationContext());
            
            // 设置连接监听器
            mqttManager.setConnectionListener(new MqttManager.MqttConnectionListener() {
                @Override
                public void onConnectionStatusChanged(MqttConstants.ConnectionStatus status) {
                    XLog.i(TAG, "MQTT连接状态变化: " + status.getDescription());
                }

                @Override
                public void onMessageReceived(String topic, MqttMessage message) {
                    XLog.i(TAG, "收到MQTT消息: topic=" + topic);
                }

                @Override
                public void onError(String error) {
                    XLog.e(TAG, "MQTT错误: " + error);
                }
            });
            
            // 连接服务器
            mqttManager.connect(username, password);
        } catch (Exception e) {
            Log.e(TAG, "MQTT初始化失败，跳过: " + e.getMessage(), e);
            XLog.e(TAG, "MQTT初始化失败: " + e.getMessage());
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "MQTT本地库缺失，跳过MQTT功能: " + e.getMessage());
            XLog.e(TAG, "MQTT本地库缺失: " + e.getMessage());
        }
    }
    
    public void checkAccount(String userName, String pwd) {
        // The wait dialog stays until one of the callbacks dismisses it. The device text read by
        // FileUtils is sent with the credentials and stored in the user row.
        WaitDialog.show("登录中...");
        
        AccountLoginHelper.login(userName, pwd, FileUtils.getSDDeviceTxt(), new AccountLoginHelper.LoginCallback() {
            @Override
            public void onSuccess(String email, String password, RespJson response, boolean isMainAccountLogin) {
                WaitDialog.dismiss();
                XLog.i(TAG, "登录结果：" + response.getCode() + ", " + response.getMessage() + ", 登录方式=" + (isMainAccountLogin ? "主账号" : "成员账号"));

                UserModelDao mUserModelDao = Hin2nApplication.getInstance().getDaoSession().getUserModelDao();
                // Deleting every row before inserting keeps at most one stored user, the one
                // onCreate reads back. The email returned by the callback is stored, not the text
                // that was typed.
                mUserModelDao.deleteAll();
                mUserModelDao.insert(new UserModel(null, email, password, FileUtils.getSDDeviceTxt()));

                // 保存用户，用于登录页面用户名列表显示
                Set<String> usernames = MMKV.defaultMMKV().decodeStringSet(kLoginedUsersKey);
                // The set is null on first login; a new HashSet starts it.
                if (usernames == null) {
                    usernames = new HashSet<>();
                }

                if (!usernames.contains(email)) {
                    usernames.add(email);
                }
                // The password, encrypted, is stored under the email itself as the key, next to the
                // shared username set.
                MMKV.defaultMMKV().encode(email, PasswordCipher.encrypt(password));
                // Writing the whole set back under kLoginedUsersKey is what onResume later reads
                // for the dropdown.
                MMKV.defaultMMKV().encode(kLoginedUsersKey, usernames);

                // 使用单例管理用户信息
                UserSingleton.getInstance().setUser(email, password);

                // 上传客户端信息
                ClientInfoUploadHelper.uploadAfterLogin(LoginActivity.this, email, password);

                // 初始化MQTT连接
                initMqtt(email, password);
                
                // 隐藏进度条
                loadingProgressBar.setVisibility(View.GONE);
                
                android.util.Log.e("LoginActivity", "Login successful, preparing to show success dialog");
                // The success tip uses the same TYPE as WaitDialog and stays up until the delayed
                // task dismisses it.
                TipDialog.show("登录成功", WaitDialog.TYPE.SUCCESS);
                
                // 延迟跳转到主页面
                android.util.Log.e("LoginActivity", "Scheduling navigation to NewMainActivity in 1 second");
                // The no-argument Handler uses the looper of the thread running this callback.
                // After 1000 ms it dismisses the tip and calls openActivity, which also finishes
                // this activity. Errors in that step are logged and swallowed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            android.util.Log.e("LoginActivity", "Attempting to navigate to NewMainActivity");
                            TipDialog.dismiss();
                            openActivity(NewMainActivity.class);
                            android.util.Log.e("LoginActivity", "Navigation to NewMainActivity completed");
                        } catch (Exception e) {
                            android.util.Log.e("LoginActivity", "Failed to navigate: " + e.getMessage(), e);
                            e.printStackTrace();
                        }
                    }
                }, 1000);
            }

            @Override
            public void onError(String errorMessage, Throwable throwable) {
                WaitDialog.dismiss();

                // 检查是否是UnknownHostException，如果是则输出网络诊断日志
                if (throwable instanceof UnknownHostException) {
                    performNetworkDiagnostics();
                }

                // The error message is shown as a toast through updateUiWithUser.
                updateUiWithUser(new LoggedInUserView(errorMessage));
            }
        });

    } // end of checkAccount

    // 解析实体类中的数据并保存到本地
    public void addUser(LoggedInUser loggedInUser) {
        // Builds and inserts a network setting from the server's user data, named after the
        // username field.
        LoggedInUser.DataBean userInfo = loggedInUser.getData();
        N2NSettingModelDao mN2NSettingModelDao = Hin2nApplication.getInstance().getDaoSession().getN2NSettingModelDao();

        String settingName = usernameEditText.getText().toString();
        String setingNameTmp = settingName;
        int i = 0;
        // Makes the name unique by adding a counter to the base name each time. For example, if
        // "alice" and "alice(1)" already exist, the loop tries "alice(1)", then "alice(2)", and
        // keeps "alice(2)". Each attempt runs one database query.
        while (mN2NSettingModelDao.queryBuilder().where(N2NSettingModelDao.Properties.Name.eq(settingName)).unique() != null) {
            settingName = setingNameTmp + "(" + (++i) + ")";
        }

        N2NSettingModel settingModel = mN2NSettingModelDao.queryBuilder().where(N2NSettingModelDao.Properties.IsSelcected.eq(true)).unique();
        if (settingModel != null) {
        }

        int version = 3;

        mN2NSettingModel = new N2NSettingModel(null, version, settingName, 0, userInfo.getNetworking_ip(),
                "255.255.255.0", userInfo.getNetwork_name(), userInfo.getPassword(), "",
                userInfo.getSupernode_address(), false,  "", EdgeCmd.getRandomMac(), 1386, "", 20, false, 0, false, true, false, 2,true, "",
                "", "AES-CBC",false);

        mN2NSettingModelDao.insert(mN2NSettingModel);

        // Confirming the success dialog finishes this activity and then dismisses the dialog.
        new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(getString(R.string.dialog_add_succeed))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        finish();
                        sweetAlertDialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * 执行网络诊断并输出调试信息
     */
    private void performNetworkDiagnostics() {
        // The full report is always logged; the dialog with the report opens only when at least
        // one check fails.
        NetworkDiagnostics.performFullDiagnostics(this, new NetworkDiagnostics.DiagnosticsCallback() {
            @Override
            public void onDiagnosticsComplete(boolean allPassed, String report) {
                XLog.e(TAG, "网络诊断结果:\n" + report);
                
                // 诊断未通过时显示诊断结果
                if (!allPassed) {
                    CustomDialog.show(new OnBindView<CustomDialog>(R.layout.layout_custom_dialog) {
                        @Override
                        public void onBind(CustomDialog dialog, android.view.View v) {
                            TextView tvTitle = v.findViewById(R.id.tv_title);
                            TextView tvContent = v.findViewById(R.id.tv_content);
                            Button btnConfirm = v.findViewById(R.id.btn_confirm);
                            
                            tvTitle.setText("网络诊断结果");
                            // The dialog body shows the raw report string from the diagnostics
                            // callback.
                            tvContent.setText(report);
                            btnConfirm.setText(R.string.confirm);
                            
                            btnConfirm.setOnClickListener(new android.view.View.OnClickListener() {
                                @Override
                                public void onClick(android.view.View view) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

} // end of class
