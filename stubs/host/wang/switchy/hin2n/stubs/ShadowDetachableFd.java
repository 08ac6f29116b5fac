package wang.switchy.hin2n.stubs;

import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host part for VPN under Robolectric: ParcelFileDescriptor.detachFd, which Robolectric's own
 * shadow lacks (libcore's raw-fd call does not exist on a JVM). The detached fd stays open and is
 * kept here until its new owner (the engine stand-in, ShadowGoSession) closes it with close(fd).
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableFd extends ShadowParcelFileDescriptor {
    private static final Map<Integer, RandomAccessFile> DETACHED = new HashMap<>();

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        synchronized (DETACHED) {
            DETACHED.put(fd, ReflectionHelpers.getField(this, "file"));
        }
        ReflectionHelpers.setField(this, "closed", true);
        Object guard = ReflectionHelpers.getField(ReflectionHelpers.getField(this, "realObject"), "mGuard");
        ReflectionHelpers.callInstanceMethod(guard, "close");
        return fd;
    }

    /** Closes a detached fd; false when no detached fd has that number. */
    public static boolean close(int fd) throws IOException {
        RandomAccessFile file;
        synchronized (DETACHED) {
            file = DETACHED.remove(fd);
        }
        if (file != null) {
            file.close();
        }
        return file != null;
    }
}
