/*
 * Empty abstract base with no members; subclasses get only the type.
 */
package au.melnerix.tv;

public abstract class ApiModelMarker {}
