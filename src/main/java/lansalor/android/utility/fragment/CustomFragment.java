/*
 * Base fragment that runs subclass setup on its own background HandlerThread while the shared
 * progress dialog is shown. onCreate queues onInitialize on that thread. onViewCreated queues a
 * hop through the same thread onto the UI thread, so onViewInitialized runs only after
 * onInitialize has finished. The thread is stopped in onSaveInstanceState and onDestroy, and
 * restarted on demand by onCreate, onViewCreated and onResume.
 */
package lansalor.android.utility.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import lansalor.android.common.fragment.BaseFragment;
import lansalor.android.pos.CSApplication;
import lansalor.android.pos.MainActivity;
import lansalor.android.utility.exception.InternalException;

public class CustomFragment extends BaseFragment {

	private HandlerThread handlerThread;
	private Handler anotherHandler;
	/**
	 * Prevents a second thread from being started; cleared when the thread is quit so the next
	 * lifecycle callback starts a new one.
	 */
	private boolean isAnotherHandlerInitialized;
	/**
	 * Becomes true only when onViewInitialized returns without throwing; it is passed to
	 * onDeinitView so subclasses know whether there is anything to undo.
	 */
	private boolean isViewInitialized;

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initAnotherHandler();
		CSApplication.getInstance().getProgressDialog().show();
		try {
			runAsync(new Runnable() {
				@Override
				public void run() {
					try {
						onInitialize(savedInstanceState);
					} catch (InternalException e) {
						// A failed initialisation stops the thread and restarts the activity when
						// one exists; the finally block still dismisses the dialog.
						quitHandlerThread();
						MainActivity mainActivity = CSApplication.getInstance().getMainActivity();
						if (mainActivity != null) mainActivity.restartActivity();
					} finally {
						CSApplication.getInstance().getProgressDialog().dismiss();
					}
				}
			});
		} catch (Exception e) {
			// If queueing throws, the dialog shown above is closed here.
			CSApplication.getInstance().getProgressDialog().dismiss();
			e.printStackTrace();
		}
		Log.d(getClass().getSimpleName(), "onCreate");
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initAnotherHandler();
		// Routing through the background queue first places this work after onInitialize.
		postOnUiThread(new Runnable() {
			@Override
			public void run() {
				CSApplication.getInstance().getProgressDialog().show();
				try {
					onViewInitialized(view, savedInstanceState);
					isViewInitialized = true;
				} finally {
					CSApplication.getInstance().getProgressDialog().dismiss();
				}
			}
		});
		Log.d(getClass().getSimpleName(), "onViewCreated");
	}

	//剛返回或是旋轉螢幕時此method會被call。
	@Override
	public void onResume() {
		super.onResume();
		// Restarts the thread if onSaveInstanceState stopped it.
		initAnotherHandler();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Quitting the looper discards queued tasks that have not started, so pending
		// initialisation or view work is dropped.
		quitHandlerThread();
		super.onSaveInstanceState(outState);
		Log.d(getClass().getSimpleName(), "onSaveInstanceState");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		onDeinitView(isViewInitialized);
		isViewInitialized = false;
		Log.d(getClass().getSimpleName(), "onDestroyView");
	}

	@Override
	public void onDestroy() {
		quitHandlerThread();
		super.onDestroy();
		Log.d(getClass().getSimpleName(), "onDestroy");
	}

	protected void onInitialize(final Bundle savedInstanceState) throws InternalException {

	}

	protected void onViewInitialized(View view, Bundle savedInstanceState) {

	}

	protected void onDeinitView(boolean viewInitialized) {

	}

	public void postOnUiThread(final Runnable runnable) {
		runAsync(new Runnable() {
			@Override
			public void run() {
				// Checked both here and on the UI thread, because the fragment can lose its
				// activity between the two.
				if (!isActivityAvailable()) return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isActivityAvailable()) return;
						runnable.run();
					}
				});
			}
		});
	}

	public void runAsync(final Runnable runnable) {
		// initAnotherHandler must have run first; once the thread has quit, posted tasks do not
		// run until a callback restarts it.
		anotherHandler.post(runnable);
	}

	protected boolean isActivityAvailable() {
		return getActivity() != null;
	}

	private void initAnotherHandler() {
		if (!isAnotherHandlerInitialized) {
			handlerThread = new HandlerThread(getClass().getName());
			handlerThread.start();
			anotherHandler = new Handler(handlerThread.getLooper());
			isAnotherHandlerInitialized = true;
		}
	}

	private void quitHandlerThread() {
		// handlerThread must already exist when this is called.
		handlerThread.quit();
		isAnotherHandlerInitialized = false;
	}
}
