/*
 * Deprecated final subclass of a4.c_2 that adds no members.
 */
package app.transition;

@Deprecated
public final class LegacyExpandableBehavior extends a4.c_2 { }
