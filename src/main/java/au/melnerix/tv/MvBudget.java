package au.melnerix.tv;

/**
 * Marker for budget states; the four implementations are stateless singletons compared by class.
 */
public interface MvBudget {}
