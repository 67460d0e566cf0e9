package au.melnerix.tv;

import android.graphics.BitmapFactory;


import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import kotlinx.coroutines.JobNode;


/** One-argument function references; {@link #classId} selects which target is invoked. */
public final class TvShell$run$over$1$1 extends FunctionReferenceImpl implements Function1 {
    /**
     * Values 0 to 15 pick a named case; any other value reaches the default, which treats the
     * receiver as a JobNode.
     */
    public final int classId;

    public TvShell$run$over$1$1(int arity, Object receiver, Class owner, String name, String signature, int flags,
            int extraFlags, int classId) {
        super(arity, receiver, owner, name, signature, flags);
        this.classId = classId;
    }

    @Override
    public final Object invoke(Object arg) {
        // Each case casts arg and receiver to its own types, so a classId paired with the wrong
        // receiver throws ClassCastException.
        switch (classId) {
            case 0: {
                byte[] key = (byte[]) arg;
                return SelfAdb.INSTANCE.keyText(key);
            }
            // Case 1, the clickable's focus change, is Compose's own (library code, not the app's).
            // Case 2, the Bricks keys, is BricksUi.onKey.
            // Case 3, the Four in a Row keys, is FourUi.onKey.
            // Case 4, the Gems keys, is GemsUi.onKey.
            case 5: {
                // Redeems a sign-in code unless a redeem is already running (MainActivity.redeemCode).
                String code = (String) arg;
                MainActivity activity = (MainActivity) receiver;
                activity.redeemCode(code);
                return Unit.INSTANCE;
            }
            // Case 6, the Mines keys, is MinesUi.onKey.
            case 7: {
                HttpURLConnection connection = (HttpURLConnection) arg;
                ConfigAuth.applyKeyOnly(connection);
                return Unit.INSTANCE;
            }
            // Case 8, the Patience keys, is PatienceUi.onKey.
            case 9: {
                // Loads a bitmap from the URL; any failure yields null.
                String url = (String) arg;
                try {
                    URLConnection connection = RainRadar.open(url);
                    if (connection == null) {
                        return null;
                    }
                    InputStream inputStream = connection.getInputStream();
                    if (inputStream == null) {
                        return null;
                    }
                    // The stream is closed even if decoding throws. decodeStream returns null for
                    // data it cannot decode.
                    try (InputStream stream = inputStream) {
                        return BitmapFactory.decodeStream(stream);
                    }
                } catch (Throwable e) {
                    // Catching Throwable also maps errors such as out-of-memory to null, so
                    // callers only need to check for null.
                    return null;
                }
            }
            case 10: {
                HttpURLConnection connection = (HttpURLConnection) arg;
                ConfigAuth.applyKeyOnly(connection);
                return Unit.INSTANCE;
            }
            case 11: {
                String message = (String) arg;
                // The exception is returned, not thrown; the caller decides whether to throw it.
                return new IOException(message);
            }
            case 12: {
                byte[] key = (byte[]) arg;
                return SelfAdb.INSTANCE.keyText(key);
            }
            case 13: {
                String message = (String) arg;
                return new IOException(message);
            }
            // Case 14, the 2048 keys, is Twenty48Ui.onKey.
            case 15: {
                byte[] key = (byte[]) arg;
                return SelfAdb.INSTANCE.keyText(key);
            }
            default: {
                // The cause is null when the job completed normally, and the handler is invoked
                // with it either way.
                Throwable cause = (Throwable) arg;
                ((JobNode) receiver).invoke(cause);
                return Unit.INSTANCE;
            }
        }
    }
}
