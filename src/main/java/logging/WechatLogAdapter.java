/*
 * Forwards each SDK log level to the matching android.util.Log method, shortening long tags first.
 */
package logging;

import android.util.Log;

import com.tencent.mm.opensdk.utils.ILog;

/** Writes the WeChat SDK's log to android.util.Log, with tags cut to maxTagLength. */
public final class WechatLogAdapter implements ILog {
    /**
     * Gives the longest tag passed to Log; it must not be negative, or substring throws.
     */
    private final int maxTagLength;

    public WechatLogAdapter(int maxTagLength) {
        this.maxTagLength = maxTagLength;
    }

    /**
     * Null tags and tags no longer than the limit pass through unchanged; with a limit of 23, a
     * 30-character tag keeps its first 23 characters.
     */
    private String tag(String tag) {
        return tag != null && tag.length() > maxTagLength ? tag.substring(0, maxTagLength) : tag;
    }

    @Override
    public void v(String tag, String message) {
        Log.v(tag(tag), message);
    }

    @Override
    public void d(String tag, String message) {
        Log.d(tag(tag), message);
    }

    @Override
    public void i(String tag, String message) {
        Log.i(tag(tag), message);
    }

    @Override
    public void w(String tag, String message) {
        Log.w(tag(tag), message);
    }

    @Override
    public void e(String tag, String message) {
        Log.e(tag(tag), message);
    }
}
