package wang.switchy.hin2n.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host part for VPN under Robolectric: VpnService.Builder's addAddress/addRoute(String, int) need
 * Android's numeric address parser and establish() has no system VPN; here the addresses and routes
 * are recorded and establish() gives a real file descriptor (a temp file) that detachFd can hand on.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static final List<String> addresses = new ArrayList<>();
    public static final List<String> routes = new ArrayList<>();
    public static File tunFile;
    public static ParcelFileDescriptor established;

    @RealObject private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws Exception {
        addresses.add(address + "/" + prefixLength);
        return real.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws Exception {
        routes.add(address + "/" + prefixLength);
        return real.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        tunFile = File.createTempFile("fake-tun", ".bin");
        tunFile.deleteOnExit();
        established = ParcelFileDescriptor.open(tunFile, ParcelFileDescriptor.MODE_READ_WRITE);
        return established;
    }
}
