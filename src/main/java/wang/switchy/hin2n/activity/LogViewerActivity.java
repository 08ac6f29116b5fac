/*
 * Shows a one-screen log viewer. onCreate wires the back and upload buttons and fills the error
 * banner from the intent. It then reads the whole log file synchronously through readLog and
 * scrolls to the bottom once layout has run.
 */
package wang.switchy.hin2n.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import wang.switchy.hin2n.R;
import wang.switchy.hin2n.tool.IOUtils;
import wang.switchy.hin2n.tool.LogUploadHelper;
import wang.switchy.hin2n.tool.xlog.XLog;

/**
 * 运行日志: shows the error that opened it (extra "error_message") and the connection log file at
 * extra "log_path", and offers the log upload.
 */
public class LogViewerActivity extends AppCompatActivity {
    private static final String TAG = "LogViewerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_viewer);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_upload_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUploadHelper.showUploadLogDialog(LogViewerActivity.this);
            }
        });

        TextView errorView = findViewById(R.id.tv_error_message);
        String errorMessage = getIntent().getStringExtra("error_message");
        // A missing extra and an empty one both hide the banner, so it only takes space when there
        // is a real message.
        if (TextUtils.isEmpty(errorMessage)) {
            errorView.setVisibility(View.GONE);
        } else {
            errorView.setText(errorMessage);
        }
        ((TextView) findViewById(R.id.tv_log)).setText(readLog(getIntent().getStringExtra("log_path")));
        // The newest lines are at the end.
        final ScrollView scrollView = findViewById(R.id.sv_log);
        // fullScroll is posted to run after the first layout pass. Before that the ScrollView has
        // no measured content height, so scrolling at once would have nowhere to go.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    private String readLog(String logPath) {
        // A missing path, or one that names a directory or nothing at all, gives the placeholder
        // text instead of an error.
        if (TextUtils.isEmpty(logPath) || !new File(logPath).isFile()) {
            return getString(R.string.log_empty);
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            // The file is read as UTF-8, line by line. Each line gets its '\n' back, so a
            // non-empty file always yields text ending in a newline.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(logPath), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            XLog.w(TAG, "读取连接日志失败: " + logPath, e);
        } finally {
            // The finally closes the reader on both paths. reader is still null here if opening
            // the file threw.
            IOUtils.close(reader);
        }
        return sb.toString();
    }
}
