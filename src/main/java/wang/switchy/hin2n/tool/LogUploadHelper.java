/*
 * Collects a problem description from the user and sends it together with a freshly built
 * diagnostics zip as a multipart request. showUploadLogDialog opens a non-cancelable input dialog
 * whose OK button calls uploadLog. uploadLog builds the archive through LogArchiveHelper, wraps
 * the file and the form fields in request bodies, enqueues the Retrofit call and shows a wait
 * dialog. The response callback then shows a success or error tip and deletes the zip only on
 * success.
 */
package wang.switchy.hin2n.tool;

import android.app.Activity;
import android.view.View;

import com.kongzue.dialogx.dialogs.InputDialog;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.OnInputDialogButtonClickListener;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import wang.switchy.hin2n.activity.data.model.RespJson;
import wang.switchy.hin2n.api.ApiConstants;
import wang.switchy.hin2n.api.ApiMannger;
import wang.switchy.hin2n.user.UserSingleton;

public final class LogUploadHelper {

    private LogUploadHelper() {
    }

    /**
     * Nothing is shown for a null or finishing activity. The text typed by the user is passed on
     * as the problem description, with no contacts.
     */
    public static void showUploadLogDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        String content = "日志上报";
        String tips = "请输入问题原因";
        String ok = "确定";
        String cancel = "取消";
        String inputHint = "";

        InputDialog inputDialog = new InputDialog(content, tips, ok, cancel, inputHint)
                .setCancelable(false)
                .setOkButton(new OnInputDialogButtonClickListener<InputDialog>() {
                    @Override
                    public boolean onClick(InputDialog baseDialog, View v, String inputStr) {
                        uploadLog(activity, inputStr);
                        return false;
                    }
                });
        inputDialog.show();
    }

    public static void uploadLog(Activity activity, String inputStr) {
        uploadLog(activity, inputStr, "");
    }

    /**
     * Builds the zip synchronously on the calling thread before any network work, so a failed
     * archive is reported at once with an error tip and no request is sent.
     */
    public static void uploadLog(Activity activity, String inputStr, String contacts) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        String path = LogArchiveHelper.createUploadArchive(activity.getApplicationContext());
        if (path == null || path.trim().isEmpty()) {
            TipDialog.show("日志文件不存在", WaitDialog.TYPE.ERROR);
            return;
        }

        File archiveFile = new File(path);
        if (!archiveFile.exists()) {
            TipDialog.show("日志文件不存在", WaitDialog.TYPE.ERROR);
            return;
        }

        // The file part's name is run through ensureZipFileName, so it ends in .zip. The other
        // fields are parts with no media type, each null is replaced by an empty string, and the
        // feedback type is fixed.
        RequestBody file = RequestBody.create(MediaType.parse("application/zip"), archiveFile);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", LogArchiveHelper.ensureZipFileName(archiveFile), file);
        String nowUsername = UserSingleton.getInstance().getUsername();
        RequestBody userNameRp = RequestBody.create(null, nowUsername == null ? "" : nowUsername);
        RequestBody text = RequestBody.create(null, inputStr == null ? "" : inputStr);
        RequestBody contactsRp = RequestBody.create(null, contacts == null ? "" : contacts);
        RequestBody feedbackTypeRp = RequestBody.create(null, "android");

        // The argument order must match the service's uploadLog declaration: file, username,
        // description, contacts, feedback type.
        Call<RespJson> call = ApiMannger.getApiService(ApiConstants.BASE_URL)
                .uploadLog(part, userNameRp, text, contactsRp, feedbackTypeRp);

        call.enqueue(new Callback<RespJson>() {
            @Override
            public void onResponse(Call<RespJson> call, Response<RespJson> response) {
                // A non-2xx status, a missing body, or an application code other than CODE_SUCCESS
                // all count as failure.
                if (!response.isSuccessful() || response.body() == null
                        || response.body().getCode() != ApiConstants.CODE_SUCCESS) {
                    TipDialog.show("Error!", WaitDialog.TYPE.ERROR);
                    return;
                }
                TipDialog.show("提交成功", WaitDialog.TYPE.SUCCESS);
                // The zip is deleted only once the server took it. After an error it stays in
                // the cache directory.
                if (archiveFile.exists()) {
                    archiveFile.delete();
                }
            }

            @Override
            public void onFailure(Call<RespJson> call, Throwable t) {
                TipDialog.show("Error!", WaitDialog.TYPE.ERROR);
            }
        });

        // Shown after the call is enqueued; the tip dialog from the callback reports the outcome.
        WaitDialog.show("Please Wait!");
    }
}
