// Stand-in for the system's screen-capture service: the projection token that the capture dialog
// returns. Stopping it tells the projection's callback, as the system does when capture is revoked.
package standin;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.RemoteException;

public final class CaptureToken extends IMediaProjection.Stub {
    private IMediaProjectionCallback callback;

    /** The Intent that the capture dialog hands back with a grant of this token. */
    public Intent grantIntent() {
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", asBinder());
    }

    @Override public void start(IMediaProjectionCallback cb) { callback = cb; }
    @Override public void registerCallback(IMediaProjectionCallback cb) { callback = cb; }
    /**
     * Clears the held callback whatever cb is, while the system removes only cb.
     */
    @Override public void unregisterCallback(IMediaProjectionCallback cb) { callback = null; }

    @Override
    public void stop() throws RemoteException {
        IMediaProjectionCallback cb = callback;
        callback = null;
        if (cb != null) cb.onStop();
    }

    @Override public boolean isValid() { return true; }
    @Override public boolean canProjectAudio() { return false; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
    @Override public int getTaskId() { return -1; }
    @Override public void setTaskId(int taskId) {}
    @Override public void notifyVirtualDisplayCreated(int displayId) {}
}
