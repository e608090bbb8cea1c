// Stand-in for ParcelFileDescriptor.detachFd() on the OS, which dies under Robolectric. It keeps
// Robolectric's own ShadowParcelFileDescriptor and hands the descriptor's number over: the
// descriptor stays open for its new owner, and this ParcelFileDescriptor is closed.
package vpnstub;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {

    private static final List<RandomAccessFile> detached = new ArrayList<>();

    @Implementation
    protected int detachFd() throws IOException {
        int fd = getFd();
        detached.add(ReflectionHelpers.getField(this, "file"));
        ReflectionHelpers.setField(ShadowParcelFileDescriptor.class, this, "file", null);
        close();
        return fd;
    }
}
