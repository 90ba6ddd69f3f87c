/*
 * Single callback that receives the chosen item of type T and returns nothing.
 */
package lansalor.android.listener.object;

/**
 * 當在WorkTable內選中ListingTable的一個項目時調用
 */
public interface ObjectSelectListener<T> {
    void onSelected(T item);
}
