/*
 * Supplies one item of type T on demand through getItem(), with no arguments.
 */
package lansalor.android.listener.object;

public interface ObjectProvider<T> {
    T getItem();
}
