/*
 * Mutable pair of float arrays, from and to, both null until assigned.
 */
package au.melnerix.tv;

public final class OdRowMotion {
    public float[] from;
    public float[] to;
}
