/*
 * Holds the receipt layout pages in a two-page pager and swaps two dot indicators to mark the
 * current page. While initializing, it registers itself as the save listener of the parent
 * PrinterFragment and forwards each save to its own saveListener. A Transmitter, a
 * PatternCommunicator and a Receiver form a one-way path for checkbox and summary text changes.
 * The communicator is created on first request, and a receiver must be set on it before any
 * Transmitter sends.
 */
package lansalor.android.pos.printer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lansalor.android.listener.action.ActionSaveListener;
import lansalor.android.pos.R;
import lansalor.android.utility.exception.InternalException;
import lansalor.android.utility.fragment.CustomFragment;
import lansalor.android.utility.view.FlexibleViewPager;

/**
 * 印表機單據的佈局格式設置的外層Fragment
 */
public class PrinterPatternContainerFragment extends CustomFragment implements
        ViewPager.OnPageChangeListener, ActionSaveListener {
    /**
     * 訊息傳遞者
     */
    private PatternCommunicator patternCommunicator;
    /**
     * 切換頁面的第一個圓點
     */
    private View leftBall;
    /**
     * 切換頁面的第二個圓點
     */
    private View rightBall;
    /**
     * 儲存監聽器
     */
    private ActionSaveListener saveListener;

    /**
     * 訊息接收者的介面
     */
    public interface Receiver {
        /**
         * 接收欄位勾選狀態的變更
         *
         * @param checkBoxId 欄位勾選框的id
         * @param checked  是否勾選
         */
        void receiveCheckedChange(int checkBoxId, boolean checked);

        /**
         * 接收備註的變更
         *
         * @param text 備註
         */
        void receiveConclusionTextChange(String text);
    }

    /**
     * 訊息傳送者
     */
    public static class Transmitter {
        /**
         * 訊息傳遞者
         */
        private PatternCommunicator communicator;

        /**
         * 建構Transmitter
         *
         * @param communicator 訊息傳遞者
         */
        Transmitter(PatternCommunicator communicator) {
            // The communicator is fixed at construction, and the package-private constructor
            // limits who can build a Transmitter.
            this.communicator = communicator;
        }

        /**
         * 傳送欄位勾選狀態的變更
         *
         * @param checkBoxId 欄位勾選框的id
         * @param checked  是否勾選
         */
        public void beamCheckedChange(int checkBoxId, boolean checked) {
            // Passes through the communicator to its receiver, so setReceiver must have been
            // called before any change is sent.
            communicator.communicateCheckedChange(checkBoxId, checked);
        }

        /**
         * 傳送備註的變更
         *
         * @param text 備註
         */
        public void beamConclusionTextChange(String text) {
            communicator.communicateConclusionTextChange(text);
        }
    }

    /**
     * 訊息傳遞者
     */
    public class PatternCommunicator {
        /**
         * 訊息接收者
         */
        private Receiver receiver;

        /**
         * 傳遞欄位勾選狀態的變更
         *
         * @param checkBoxId 欄位勾選框的id
         * @param checked  是否勾選
         */
        private void communicateCheckedChange(int checkBoxId, boolean checked) {
            // These methods are private, but Transmitter can still call them because both classes
            // are nested in the same top-level class.
            receiver.receiveCheckedChange(checkBoxId, checked);
        }

        /**
         * 傳遞備註的變更
         *
         * @param text 備註
         */
        private void communicateConclusionTextChange(String text) {
            receiver.receiveConclusionTextChange(text);
        }

        /**
         * 設置訊息接收者
         *
         * @param receiver 訊息接收者
         */
        public void setReceiver(Receiver receiver) {
            // Only one receiver is held, and a later call replaces the earlier one.
            this.receiver = receiver;
        }
    }

    /**
     * 建構Fragment
     *
     * @return Fragment
     */
    public static PrinterPatternContainerFragment newInstance() {
        return new PrinterPatternContainerFragment();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) throws InternalException {
        // After base initialization, this page makes itself the parent's save listener. The parent
        // must be a PrinterFragment or the cast throws.
        super.onInitialize(savedInstanceState);
        ((PrinterFragment) getParentFragment()).setSaveListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_printer_pattern_container, container, false);
    }

    @Override
    protected void onViewInitialized(View view, Bundle savedInstanceState) {
        super.onViewInitialized(view, savedInstanceState);
        leftBall = view.findViewById(R.id.vi_leftBall);
        rightBall = view.findViewById(R.id.vi_rightBall);
        FlexibleViewPager viewPager = view.findViewById(R.id.vp_printerPatternContainer);
        // The pager is wired only when the inflated layout contains it.
        if (viewPager != null) {
            viewPager.setAdapter(new PrinterPatternContainerPagerAdapter(getChildFragmentManager()));
            viewPager.addOnPageChangeListener(this);
        }
    }

    @Override
    public void save() {
        // Forwards the parent's save. A listener must already be set through setSaveListener.
        saveListener.save();
    }

    /**
     * 設置儲存監聽器
     *
     * @param saveListener 儲存監聽器
     */
    public void setSaveListener(ActionSaveListener saveListener) {
        this.saveListener = saveListener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Position 0 fills the left dot and position 1 the right one, matching the adapter's two
        // pages.
        switch (position) {
            case 0:
                leftBall.setBackgroundResource(R.drawable.view_pager_ball_selected);
                rightBall.setBackgroundResource(R.drawable.view_pager_ball);
                break;
            case 1:
                leftBall.setBackgroundResource(R.drawable.view_pager_ball);
                rightBall.setBackgroundResource(R.drawable.view_pager_ball_selected);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * 取得訊息傳遞者
     *
     * @return 訊息傳遞者
     */
    @SuppressWarnings("UnusedDeclaration")
    public PatternCommunicator getPatternCommunicator() {
        // Created on the first call under a class-level lock, and the same object is returned on
        // every later call.
        if (patternCommunicator == null) {
            synchronized (PatternCommunicator.class) {
                if (patternCommunicator == null)
                    patternCommunicator = new PatternCommunicator();
            }
        }

        return patternCommunicator;
    }

    /**
     * 每一頁的切換Adapter
     */
    private class PrinterPatternContainerPagerAdapter extends FragmentPagerAdapter {
        /**
         * 建構PrinterPatternContainerPagerAdapter
         *
         * @param fm FragmentManager
         */
        private PrinterPatternContainerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Two fixed pages, so the dot indicators cover every position.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Page 0 is PrinterPatternFragment and page 1 is PrinterPatternLayoutFragment. The
            // null return is not reached while the count is two.
            switch (position) {
                case 0:
                    return PrinterPatternFragment.newInstance();
                case 1:
                    return PrinterPatternLayoutFragment.newInstance();
            }
            return null;
        }
    }
}
