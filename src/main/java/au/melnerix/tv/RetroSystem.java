/*
 * Bundles a system's key, label, extensions, core, buttons and switches in final fields, with
 * equals, hashCode and toString covering every one of them. None of the fields may be null,
 * because equals and hashCode call a method on each one.
 */
package au.melnerix.tv;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/** A retro system: its key, label, file extensions, core, buttons and switches. */
public final class RetroSystem {

   public final String key;
   public final String label;
   public final Set extensions;
   public final String core;
   /**
    * Map equality ignores insertion order, so two systems whose buttons differ only in order still
    * compare equal, even though toString prints them differently.
    */
   public final LinkedHashMap buttons;
   public final List switches;

   public RetroSystem(String key, String label, Set extensions, String core, LinkedHashMap buttons, List switches) {
      this.key = key;
      this.label = label;
      this.extensions = extensions;
      this.core = core;
      this.buttons = buttons;
      this.switches = switches;
   }

   @Override
   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof RetroSystem) {
            RetroSystem system = (RetroSystem)other;
            // Compares the fields one by one and stops at the first mismatch; any other type, or
            // null, falls through to false.
            if (this.key.equals(system.key) && this.label.equals(system.label) && this.extensions.equals(system.extensions) && this.core.equals(system.core) && this.buttons.equals(system.buttons) && this.switches.equals(system.switches)) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   @Override
   public int hashCode() {
      // Starts from the key hash and multiplies by 31 before adding each later field, in the same
      // field order equals checks.
      int keyHash = this.key.hashCode();
      int result = keyHash * 31 + this.label.hashCode();
      result = result * 31 + this.extensions.hashCode();
      result = result * 31 + this.core.hashCode();
      result = result * 31 + this.buttons.hashCode();
      return result * 31 + this.switches.hashCode();
   }

   @Override
   public String toString() {
      return "RetroSystem(key=" + this.key + ", label=" + this.label + ", extensions=" + this.extensions + ", core=" + this.core + ", buttons=" + this.buttons + ", switches=" + this.switches + ")";
   }
}
