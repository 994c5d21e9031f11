package stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's VPN interface (part of the host, see Host), as a Robolectric shadow of
 * VpnService.Builder: it keeps the configuration the app gives, refuses apps that are not
 * installed, and establish() returns a descriptor over a file. Like a real interface it never
 * blocks: a read with no packet waiting ends at once. send() puts a packet on the interface for the
 * app to read; received() is what the app wrote back since.
 */
@Implements(VpnService.Builder.class)
public class VpnInterface {
    /** The last interface established. */
    public static volatile VpnInterface current;

    @RealObject
    private VpnService.Builder builder;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> allowedApps = new ArrayList<>();
    public int mtu;
    private File file;
    private long mark;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        allowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        file = File.createTempFile("tun", null);
        file.deleteOnExit();
        current = this;
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    public synchronized void send(byte[] packet) throws IOException {
        Files.write(file.toPath(), packet, StandardOpenOption.APPEND);
        mark = file.length();
    }

    public synchronized byte[] received() throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] b = new byte[(int) (in.length() - mark)];
            in.seek(mark);
            in.readFully(b);
            return b;
        }
    }
}
