/*
 * Fixed key grid of six rows of six characters each: A to Z, then the digits 0 to 9, 36 keys in
 * all.
 */
package au.melnerix.tv.tv2;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class Tv2Keyboard {

    public static final List<String> rows = CollectionsKt.listOf(
            "ABCDEF", "GHIJKL", "MNOPQR", "STUVWX", "YZ0123", "456789");

}
