/*
 * available and lost report only real changes: a null or repeated value, or losing a value that is
 * not current, leaves the state untouched.
 */
package kr.beldanex.efg.assist.review;

/** Remembers the current value and reports when it becomes available or is lost. */
final class DefaultPath<T> {
    private T current;

    boolean available(T network) {
        if (network == null || network.equals(current)) return false;
        current = network;
        return true;
    }

    boolean lost(T network) {
        if (current == null || !current.equals(network)) return false;
        current = null;
        return true;
    }
}
