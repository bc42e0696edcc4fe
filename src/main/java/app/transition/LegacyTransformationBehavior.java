/*
 * Deprecated final subclass of b4.a that adds no members.
 */
package app.transition;

@Deprecated
public final class LegacyTransformationBehavior extends b4.a { }
