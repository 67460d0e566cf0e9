/*
 * Static helpers that each forward to one platform or library call. They build a MediaCodec crypto
 * pattern, create a spliterator over an ImmutableCollection, or insert into a LinkedHashMap keyed
 * by Pair.
 */
package au.melnerix.tv;

import android.media.MediaCodec;

import com.google.common.collect.ImmutableCollection;

import java.util.LinkedHashMap;
import java.util.Spliterator;
import java.util.Spliterators;

import kotlin.Pair;

public abstract class OnDemandClientKt$$ExternalSyntheticApiModelOutline0 {
    public static void m() {
    }

    public static MediaCodec.CryptoInfo.Pattern m(int blocksToEncrypt, int blocksToSkip) {
        return new MediaCodec.CryptoInfo.Pattern(blocksToEncrypt, blocksToSkip);
    }

    public static Spliterator m(ImmutableCollection collection) {
        return Spliterators.spliterator(collection, 1296);
    }

    public static void m(LinkedHashMap map, Pair pair, OdItem item) {
        // putIfAbsent leaves any existing entry for the same Pair untouched, so the first item
        // stored for a key wins.
        map.putIfAbsent(pair, item);
    }

}
