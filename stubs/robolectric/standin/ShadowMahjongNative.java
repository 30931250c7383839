// Stand-in for the native engine libmahjong_engine_jni.so (a recognition engine with a model, not
// rebuilt): a Robolectric shadow of MahjongNative whose answers are computed from what it is given.
package standin;

import android.graphics.Bitmap;

import com.tordefen.yunxing.mahjong.MahjongNative;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(MahjongNative.class)
public class ShadowMahjongNative {
    private static final String[][] PLAYSTYLES = {
        {"defensive", "Defensive", "Folds early against a riichi"},
        {"balanced", "Balanced", "Weighs hand value against deal-in risk"},
        {"aggressive", "Aggressive", "Pushes for fast and valuable hands"},
    };
    private static final double DEFAULT_INTERVAL_MS = 200;
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();

    private static final class Session {
        final double intervalMs;
        long frames;
        String logDir;

        Session(double intervalMs) {
            this.intervalMs = intervalMs;
        }
    }

    @Implementation
    public String nativeVersion() {
        return "stand-in engine 1." + PLAYSTYLES.length;
    }

    @Implementation
    public String nativeListPlaystyles() {
        JSONArray list = new JSONArray();
        for (String[] style : PLAYSTYLES) list.put(style[0]);
        return list.toString();
    }

    @Implementation
    public String nativeDescribePlaystyle(String id) throws JSONException {
        for (String[] style : PLAYSTYLES) {
            if (style[0].equals(id)) {
                return new JSONObject().put("id", style[0]).put("name", style[1]).put("summary", style[2]).toString();
            }
        }
        return null;
    }

    @Implementation
    public long nativeRtStart(String config) {
        try {
            long handle = nextHandle.getAndIncrement();
            sessions.put(handle, new Session(new JSONObject(config).optDouble("intervalMs", DEFAULT_INTERVAL_MS)));
            return handle;
        } catch (JSONException e) {
            return 0;
        }
    }

    @Implementation
    public Object[] nativeRtPushBitmapArgb8888V2(long handle, Bitmap bitmap, double tGlobalMs) throws JSONException {
        Session session = sessions.get(handle);
        if (session == null) return new Object[] {-2, "unknown session " + handle};
        long frame = ++session.frames;
        JSONObject hint = new JSONObject()
            .put("frame", frame)
            .put("width", bitmap.getWidth())
            .put("height", bitmap.getHeight())
            .put("tMs", Math.round(tGlobalMs));
        return new Object[] {0, hint.toString()};
    }

    @Implementation
    public double nativeRtGetCurrentIntervalMs(long handle) {
        Session session = sessions.get(handle);
        return session == null ? DEFAULT_INTERVAL_MS : session.intervalMs;
    }

    @Implementation
    public void nativeRtReset(long handle) {
        Session session = sessions.get(handle);
        if (session != null) session.frames = 0;
    }

    @Implementation
    public void nativeRtDestroy(long handle) {
        sessions.remove(handle);
    }

    @Implementation
    public int nativeRtSetHostLogDir(long handle, String dir) {
        Session session = sessions.get(handle);
        if (session == null || !(new File(dir).isDirectory() || new File(dir).mkdirs())) return -1;
        session.logDir = dir;
        return 0;
    }

    @Implementation
    public int nativeWarmupModelBackend(String modelPath) {
        return new File(modelPath).isFile() ? 0 : -3;
    }
}
