/*
 * Callback that takes no data; implementers decide what delete() does.
 */
package lansalor.android.listener.action;

/**
 * 當WorkTable右上按下鍵時調用
 */

public interface ActionDeleteListener {
    void delete();
}
