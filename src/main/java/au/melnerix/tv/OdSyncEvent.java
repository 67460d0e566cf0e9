package au.melnerix.tv;

/**
 * Base for sync events; each subclass carries one updated list.
 */
public abstract class OdSyncEvent {
}
