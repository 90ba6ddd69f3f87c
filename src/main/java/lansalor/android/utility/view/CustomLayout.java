package lansalor.android.utility.view;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import lansalor.android.pos.CSApplication;
import lansalor.android.utility.keyboard.KeyboardHelper;

public class CustomLayout extends FrameLayout {

    private Context context;
    private HandlerThread handlerThread;

    public CustomLayout(@NonNull Context context) {
        this(context, null);
    }

    public CustomLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    protected void initialize() {
        // Each call starts a new thread named after the subclass; it quits after
        // onViewInitialized has run, or after onInitialize when there is no layout.
        handlerThread = new HandlerThread(this.getClass().getSimpleName());
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        /**
         * Execute all logic initial data in this function, with the implementing this function in this show a ProgressDialog
         */
        CSApplication.getInstance().getProgressDialog().show();
        // onInitialize runs on the background thread, so it must not touch views.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onInitialize(context);
            }
        });
        /**
         * Inflate the view into CustomLayout
         */
        Integer resLayout = getLayoutId();
        if (resLayout == null) {
            // Without a layout no later step runs, so the dialog is closed here and the background
            // thread quits once onInitialize has run.
            CSApplication.getInstance().getProgressDialog().dismiss();
            handlerThread.quitSafely();
            return;
        }
        final View view = inflate(context, resLayout, null);
        addView(view);
        /**
         * After the view was inflated, available code logic function to run here
         */
        handler.post(new Runnable() {
            @Override
            public void run() {
                KeyboardHelper.setHidingSoftInputEventForView(context, view);
                if (!CSApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onViewInitialized(view);
                        CSApplication.getInstance().getProgressDialog().dismiss();
                        handlerThread.quitSafely();
                    }
                })) {
                    // If posting to the UI thread fails, the dialog is still dismissed but
                    // onViewInitialized never runs.
                    CSApplication.getInstance().getProgressDialog().dismiss();
                }
            }
        });
    }

    protected Integer getLayoutId() {
        return null;
    }

    protected void onInitialize(Context context) {
    }

    protected void onViewInitialized(View view) {
    }
}
