package au.melnerix.tv;

import android.os.SystemClock;

/**
 * When the last key was pressed, in uptime milliseconds.
 */
public abstract class UiIdle {

   /**
    * Volatile, so a write on one thread is seen by readers on others. It reads as class-load time
    * until a key is recorded.
    */
   public static volatile long lastKeyAt = SystemClock.uptimeMillis();

   public UiIdle() {
   }
}
