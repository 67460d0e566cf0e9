package au.melnerix.tv;

import java.util.Set;

import kotlin.collections.SetsKt;

/**
 * The force-update gate, and the screens it never blocks.
 */
public abstract class UpdateGate {

   /**
    * A read-only set of seven screen names.
    */
   public static final Set NEVER_BLOCKED = SetsKt.setOf(new String[]{"settings", "apps", "profile", "bell", "update",
         "signin", "signout"});
   public static final UpdateGate$State state = new UpdateGate$State();

   /**
    * Returns true only when current is set and floor is 6 or more: 5 gives false, 6 gives true.
    */
   public static boolean decide(Integer floor, boolean current) {
      // Needs the flag set and a known, positive floor.
      return floor != null && current && floor.intValue() > 0 && (long)floor.intValue() - 2L > 3L;
   }
}
