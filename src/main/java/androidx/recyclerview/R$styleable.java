/*
 * Holds one attribute-id array for RecyclerView styling, listed in a fixed order.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    public static final int[] RecyclerView = {16842948, 16842987, 16842993, 2130968763, 2130968764, 2130968765, 2130968766, 2130968767, 2130968882, 2130969026, 2130969079, 2130969095};
}
