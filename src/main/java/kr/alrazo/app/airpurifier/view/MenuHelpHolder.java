/*
 * Displays a help overlay whose two guide items are shifted sideways to line up with the
 * measure-mode and therapy-mode icons. createView records the screen size once and adds a
 * layout-change listener, so adjustItemPosition runs again after each layout change of the view,
 * when icon positions and guide widths are known. The close view and a back press both return to
 * the previous holder.
 */
package kr.alrazo.app.airpurifier.view;

import android.util.DisplayMetrics;
import android.view.View;

import com.zenledex.lib.util.Trace;

import kr.alrazo.app.airpurifier.AppActivity;
import kr.alrazo.app.airpurifier.R;

public class MenuHelpHolder extends ViewHolder {
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.help_close:
                    mActivity.backHolderHistory();
                    break;
            }
        }
    };
    /**
     * Assigned only in createView and not refreshed afterwards.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    public MenuHelpHolder(AppActivity activity, Object data) {
        super(activity, HolderId.MENU_HELP, data);
    }

    @Override
    protected View createView() {
        View view = mInflater.inflate(R.layout.holder_menu_help, null);
        view.findViewById(R.id.help_close).setOnClickListener(mClickListener);
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        mScreenWidth = displayMetrics.widthPixels;
        mScreenHeight = displayMetrics.heightPixels;
        // Views report zero width before layout, so positioning waits for this callback.
        // setTranslationX moves the drawn item without changing its layout bounds, so the shift
        // does not fire the callback again.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                adjustItemPosition();
            }
        });
        return view;
    }


    @Override
    public boolean onBackPressed() {
        mActivity.backHolderHistory();
        return true;
    }

    @Override
    public void onViewAttached(View view) {
    }

    /**
     * With a 1080-pixel screen, a measure icon at x=100 and 80 wide with a 300-wide guide gives
     * 100+40-150 = -10, and a therapy icon at x=900 and 80 wide with a 300-wide guide gives
     * 150-(1080-940) = 10. The first value is the shift that centres an item starting at x=0 under
     * its icon; the second is the shift that centres an item ending at the screen's right edge
     * under its icon.
     */
    public void adjustItemPosition() {
        int[] locations = new int[2];

        View measureModeIcon = mHolderView.findViewById(R.id.home_mode_measure_icon);
        View therapyModeIcon = mHolderView.findViewById(R.id.home_mode_therapy_icon);
        int measureButtonX;
        int therapyButtonX;
        int measureGuideWidth = mHolderView.findViewById(R.id.help_measure_item).getWidth();
        int therapyGuideWidth = mHolderView.findViewById(R.id.help_therapy_item).getWidth();

        int moveMeasureX;
        int moveTherapyX;

        // screen x positions are wrapped into the range of one screen width
        measureModeIcon.getLocationOnScreen(locations);
        // For example, a location of 1180 on a 1080-wide screen wraps to 100.
        measureButtonX = locations[0] % mScreenWidth;
        therapyModeIcon.getLocationOnScreen(locations);
        therapyButtonX = locations[0] % mScreenWidth;

        Trace.d("measureButtonX:" + measureButtonX + ", measureButtonWidth():" + measureModeIcon.getWidth() + ", measureGuideWidth:" + measureGuideWidth);
        Trace.d("therapyButtonX:" + therapyButtonX + ", therapyButtonWidth():" + therapyModeIcon.getWidth() + ", measureGuideWidth:" + therapyGuideWidth);

        Trace.d("measureButtonX:" + measureButtonX + ", measureGuideWidth:" + measureGuideWidth);

        moveMeasureX = measureButtonX + (measureModeIcon.getWidth() / 2) - (measureGuideWidth / 2);
        moveTherapyX = (therapyGuideWidth / 2) - (mScreenWidth - (therapyButtonX + (therapyModeIcon.getWidth() / 2)));

        Trace.d("moveMeasureX:" + moveMeasureX + ", moveTherapyX:" + moveTherapyX);

        mHolderView.findViewById(R.id.help_measure_item).setTranslationX(moveMeasureX);
        mHolderView.findViewById(R.id.help_therapy_item).setTranslationX(moveTherapyX);
    }
}
