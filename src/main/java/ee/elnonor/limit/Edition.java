/*
 * Marks this build as the full edition through a constant flag.
 */
package ee.elnonor.limit;

final class Edition {
    static final boolean FULL = true;
}
