package wang.switchy.hin2n.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.VpnService;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Android system's part on the Robolectric host (stand-in for the device's activity manager):
 * it launches the manifest's launcher activity, creates the activities and services the app starts,
 * ends those it finishes or stops, answers the system's VPN consent with OK, lets the main looper
 * run (and the app's network threads with it), and reads back what the screen shows. It never taps
 * or types for the user.
 */
public class SystemHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private CharSequence lastToast;

    /**
     * A cold start: the app's process is new, so its singletons start empty (a host that runs
     * several starts in one JVM would otherwise hand the last one's state on).
     */
    public SystemHost() {
        for (String type : new String[]{"wang.switchy.hin2n.tool.PrivacyPolicyManager",
                "wang.switchy.hin2n.user.UserSingleton", "wang.switchy.hin2n.mqtt.MqttManager",
                "wang.switchy.hin2n.mqtt.MqttMessageHandler"}) {
            try {
                ReflectionHelpers.setStaticField(Class.forName(type), "instance", null);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the activity the manifest names as launcher, as the home screen does. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, found.get(0).activityInfo.name);
        startActivity(main);
        return top();
    }

    /** Lets the app run for the given time of the main looper's clock, in steps of 100 ms. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            try {
                Thread.sleep(20); // the app's worker threads (network, engine) go on in real time
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pump();
        }
    }

    /** The user closes the app: every activity finishes and is destroyed. */
    public void finishAll() {
        for (ActivityController<? extends Activity> controller : stack) {
            controller.get().finish();
        }
        pump();
    }

    /** The activity on top, or null when none is left. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** The texts the top activity's window shows now, one per line; a new toast comes first. */
    public String screenText() {
        StringBuilder text = new StringBuilder();
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            text.append("[toast] ").append(toast).append('\n');
            lastToast = toast;
        }
        if (top() != null) {
            collect(top().getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    /** Draws the top activity's window, as it is now, into a PNG file. */
    public File screenshot(File file) throws IOException {
        View decor = top().getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 1080;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 1920;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void pump() {
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (isVpnConsent(next)) {
                    // the user's OK in the system's VPN dialog; the system remembers it
                    ShadowVpnService.setPrepareResult(null);
                    shadowOf(top()).receiveResult(next, Activity.RESULT_OK, null);
                } else {
                    startActivity(next);
                }
                changed = true;
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                startService(next);
                changed = true;
            }
            while ((next = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> controller =
                        services.remove(next.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                if (controller.get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    controller.pause().stop().destroy();
                    stack.remove(i);
                    if (wasTop && !stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().resume();
                    }
                    changed = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean isVpnConsent(Intent intent) {
        Intent prepare = VpnService.prepare(app);
        return intent.getComponent() == null && prepare != null && intent.filterEquals(prepare);
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>)
                    Class.forName(intent.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity " + intent.getComponent(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no service " + name, e);
            }
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, services.size());
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence value = ((TextView) view).getText();
            if (value != null && value.toString().trim().length() > 0) {
                text.append(value.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
