package au.melnerix.tv;

import android.graphics.BitmapFactory;
import android.view.KeyEvent;

import androidx.collection.MutableLongObjectMap;
import androidx.compose.foundation.AbstractClickableNode$onKeyEvent$1;
import androidx.compose.foundation.ClickableNode;
import androidx.compose.foundation.interaction.PressInteraction$Press;
import androidx.compose.ui.input.key.Key;
import androidx.compose.ui.input.key.KeyEventType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import kotlinx.coroutines.JobKt;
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
        super(arity, receiver, owner, name, signature, flags, extraFlags);
        this.classId = classId;
    }

    @Override
    public final Object invoke(Object arg) {
        // Each case casts arg and receiver to its own types, so a classId paired with the wrong
        // receiver throws ClassCastException.
        switch (classId) {
            case 0: {
                byte[] key = (byte[]) arg;
                return SelfAdb.keyText(key);
            }
            case 1: {
                // Focus change: on focus loss, key presses still in flight are ended.
                boolean focused = (Boolean) arg;
                ClickableNode node = (ClickableNode) receiver;
                MutableLongObjectMap pressInteractions = node.currentKeyPressInteractions;
                if (focused) {
                    node.initializeIndicationAndInteractionSourceIfNeeded();
                } else {
                    if (node.interactionSource != null) {
                        // Each in-flight key press gets a coroutine that ends it, so no pressed
                        // indication is left showing after focus leaves.
                        pressInteractions.forEachValue(press -> {
                            JobKt.launch$default(node.getCoroutineScope(), null, null,
                                    new AbstractClickableNode$onKeyEvent$1(node, (PressInteraction$Press) press, null, 1),
                                    3);
                            return Unit.INSTANCE;
                        });
                        PressInteraction$Press indirectPress = node.indirectPointerPressInteraction;
                        if (indirectPress != null) {
                            JobKt.launch$default(node.getCoroutineScope(), null, null,
                                    new AbstractClickableNode$onKeyEvent$1(node, indirectPress, null, 2), 3);
                        }
                    }
                    // Cleared even when interactionSource is null, so a later focus gain starts
                    // with no pending presses.
                    pressInteractions.clear();
                    node.indirectPointerPressInteraction = null;
                }
                return Unit.INSTANCE;
            }
            // Case 2, the Bricks keys, is BricksUi.onKey.
            // Case 3, the Four in a Row keys, is FourUi.onKey.
            case 4: {
                KeyEvent event = ((androidx.compose.ui.input.key.KeyEvent) arg).nativeKeyEvent;
                GemsUi ui = (GemsUi) receiver;
                return OdFocus.routeRemote_MyFupTE(event, ui.ok,
                        new FourUi$onKey$1(2, ui, GemsUi.class, "dpad", "dpad(II)V", 0, 0, 5),
                        new FourUi$onKey$2(0, ui, GemsUi.class, "okShort", "okShort()V", 0, 0, 19),
                        new FourUi$onKey$2(0, ui, GemsUi.class, "okLong", "okLong()V", 0, 0, 20));
            }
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
                return SelfAdb.keyText(key);
            }
            case 13: {
                String message = (String) arg;
                return new IOException(message);
            }
            // Case 14, the 2048 keys, is Twenty48Ui.onKey.
            case 15: {
                byte[] key = (byte[]) arg;
                return SelfAdb.keyText(key);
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
