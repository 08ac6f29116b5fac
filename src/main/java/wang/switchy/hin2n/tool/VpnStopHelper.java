/*
 * Stops the VPN for logout and runs a completion callback exactly once, whichever happens first:
 * the service's own stop callback, an observed end of the stop, or a poll timeout. All stop logic
 * is moved onto the main thread, where the status polling also runs. Completion stops the
 * foreground service, posts a LinkEvent on EventBus and then runs the caller's Runnable. If the
 * service is absent, completion happens at once.
 */
package wang.switchy.hin2n.tool;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;

import wang.switchy.hin2n.event.LinkEvent;
import wang.switchy.hin2n.service.ForeService;
import wang.switchy.hin2n.service.N2NService;
import wang.switchy.hin2n.tool.xlog.XLog;

public final class VpnStopHelper {
    private static final String TAG = "VpnStopHelper";
    /**
     * 150 polls at 200 ms each give up after about 30 seconds of a stop still in progress.
     */
    private static final int WAIT_STOP_MAX_TIMES = 150;
    private static final int WAIT_STOP_INTERVAL_MS = 200;
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private VpnStopHelper() {
    }

    public static void stopForLogout(Context context, Runnable onStopped) {
        final Context appContext = context.getApplicationContext();
        // Called off the main thread, the request is reposted to it, so the stop and the first
        // poll start from the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    stopForLogout(appContext, onStopped);
                }
            });
            return;
        }

        final StopCallback callback = new StopCallback(appContext, onStopped);
        // Stopped here up front and again in finishStop once the stop completes.
        stopForeService(appContext);
        N2NService service = N2NService.INSTANCE;
        if (service == null) {
            callback.finish();
            return;
        }

        // A stop already running is not requested again; the helper only waits for it.
        if (service.isStopInProgress()) {
            waitForStop(callback, 0);
            return;
        }

        // The stop callback and the polling below race to finish; StopCallback lets only the first
        // one complete.
        service.stop(new Runnable() {
            @Override
            public void run() {
                callback.finish();
            }
        });
        waitForStop(callback, 0);
    }

    /**
     * Polls the service every WAIT_STOP_INTERVAL_MS while a stop is in progress; the service
     * disappearing or the stop ending counts as done, and so does reaching WAIT_STOP_MAX_TIMES.
     */
    private static void waitForStop(final StopCallback callback, final int times) {
        if (callback.isFinished()) {
            return;
        }

        N2NService service = N2NService.INSTANCE;
        if (service != null && service.isStopInProgress()) {
            if (times >= WAIT_STOP_MAX_TIMES) {
                XLog.w(TAG, "wait vpn stop timeout");
                callback.finish();
                return;
            }

            MAIN_HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitForStop(callback, times + 1);
                }
            }, WAIT_STOP_INTERVAL_MS);
            return;
        }

        callback.finish();
    }

    /**
     * Runs once per stop request, guarded by StopCallback.finish.
     */
    private static void finishStop(Context appContext, Runnable onStopped) {
        stopForeService(appContext);
        EventBus.getDefault().post(new LinkEvent(1));
        if (onStopped != null) {
            onStopped.run();
        }
    }

    private static void stopForeService(Context context) {
        try {
            context.stopService(new Intent(context, ForeService.class));
        } catch (Exception e) {
            XLog.w(TAG, "stop fore service failed", e);
        }
    }

    /**
     * Holds one stop request's context and callback; finished guards the single completion shared
     * by the service callback and the polling.
     */
    private static final class StopCallback {
        private final Context appContext;
        private final Runnable onStopped;
        private boolean finished;

        private StopCallback(Context appContext, Runnable onStopped) {
            this.appContext = appContext;
            this.onStopped = onStopped;
        }

        private synchronized boolean isFinished() {
            return finished;
        }

        /**
         * The flag is checked and set under the lock, but finishStop runs after the lock is
         * released, so the caller's Runnable does not run while holding this monitor.
         */
        private void finish() {
            synchronized (this) {
                if (finished) {
                    return;
                }
                finished = true;
            }
            VpnStopHelper.finishStop(appContext, onStopped);
        }
    }
}
