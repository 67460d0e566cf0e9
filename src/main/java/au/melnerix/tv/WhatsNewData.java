/*
 * Builds the whole update log once in a static initializer, as a list of version entries in the
 * order they appear in the array.
 */
package au.melnerix.tv;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * The update log, newest first.
 */
public abstract class WhatsNewData {

   /**
    * Filled once when the class loads and shared by every reader.
    */
   public static final List<UpdateLogEntry> ENTRIES;

   static {
      // The array order is the list order: 1.1 sits at index 0 and 1.0 follows it, each with its
      // notes in the order written.
      ENTRIES = CollectionsKt.listOf(new UpdateLogEntry[]{new UpdateLogEntry("1.1", CollectionsKt.listOf(new String[]{"Premium: Watch again, Trailers you've watched and Remind me are back on My List", "Premium's big picture at the top picks a well rated title for you from what you watch", "Velto Live is now gold on black, like the rest of Velto", "Premium shows just your name at the top, with your initial in a gold badge"})), new UpdateLogEntry("1.0", CollectionsKt.listOf(new String[]{
         "Velto for Android TV: Velto Premium, Velto Live, Retro TV, YouTube and the Arcade",
         "Sign in with a code from velto.example/tv"}))});
   }
}
