/*
 * Holds a single static constant, initFlag, which is set to 0 when the class initializes.
 */
package au.melnerix.tv;

import java.util.concurrent.ConcurrentHashMap;

public abstract class OdRecomposeProbe {
    public static final int initFlag;

    static {
        initFlag = 0;
        new ConcurrentHashMap();
    }
}
