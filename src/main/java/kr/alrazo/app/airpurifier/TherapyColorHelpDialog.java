/*
 * Shows a nine-page colour guide as a centred dialog over a dimmed screen, with a close button
 * that dismisses it. A swipeable pager shows the upper part of each page, and a separate container
 * below it shows the matching lower part. A row of indicator views marks the current page. The
 * page-change listener stores the new position in selectedPage when a page is selected, and the
 * lower container is only rebuilt when scrolling goes idle. During a drag, the lower part
 * therefore keeps showing the previous page until the pager settles.
 */
package kr.alrazo.app.airpurifier;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenledex.lib.util.Trace;
import com.zenledex.lib.view.ExViewPager;

public class TherapyColorHelpDialog extends AppDialog {
    private ExViewPager pager;
    private RelativeLayout bottomContainer;
    private View helpPageIndicators;
    /**
     * Last position reported by onPageSelected; the scroll-idle handler reads it to choose the
     * lower content, so it always refers to the page the pager settled on.
     */
    private int selectedPage = 0;
    /**
     * Page count returned by the adapter; it matches the nine cases in instantiateItem and
     * updateBottomContent and the nine indicator views.
     */
    private final static int PAGE_MAX = 9;
    /**
     * Shared by the adapter and updateBottomContent to inflate page layouts; it must be assigned
     * before init() runs, since init() already inflates the first lower page.
     */
    private LayoutInflater inflater;

    public TherapyColorHelpDialog(Context context) {
        super(context);
        // Set before init() because init() calls updateBottomContent, which inflates through this
        // field.
        inflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        WindowManager.LayoutParams attrs = new WindowManager.LayoutParams();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        Window window = getWindow();

        // 대화상자의 모양을 설정한다.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.therapy_color_guide_dialog, null);
        setContentView(view, params);

        // Starts from the window's current attributes so only dim, gravity and size are
        // overridden; dimAmount 0.4 darkens the screen behind the dialog to 40%.
        attrs.copyFrom(getWindow().getAttributes());
        attrs.dimAmount = 0.4f;
        attrs.gravity = Gravity.CENTER;
        attrs.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attrs.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(attrs);
        getWindow().setGravity(Gravity.CENTER);
        selectedPage = 0;
        pager = (ExViewPager) findViewById(R.id.therapy_color_help_pager);
        bottomContainer = (RelativeLayout) findViewById(R.id.therapy_color_help_content_container);
        helpPageIndicators = findViewById(R.id.therapy_color_help_page_indicators);
        pager.setLooping(false);
        pager.setCurrentItem(this.selectedPage);
        pager.setAdapter(mAdapter);
        findViewById(R.id.dialog_close).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
        // Registered after the adapter is set, so the first page's lower content and indicator are
        // filled directly at the end of init() rather than through this listener.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Trace.d("position:" + position);
                selectedPage = position;
                updateColorHelpPageIndicator(selectedPage);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Rebuilding only at SCROLL_STATE_IDLE means a fling across several pages inflates
                // one lower layout, for the page finally selected, instead of one per page passed.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    updateBottomContent(selectedPage);
                }
            }
        });
        // Fills the initial state for page 0: its lower layout and a selected first indicator.
        updateBottomContent(selectedPage);
        updateColorHelpPageIndicator(selectedPage);
    }

    /**
     * Selects exactly one indicator, the one whose zero-based index equals page; for page 3 only
     * therapy_color_help_page_4 is selected. A page outside 0..8 leaves every indicator
     * unselected.
     */
    private void updateColorHelpPageIndicator(int page) {
        helpPageIndicators.findViewById(R.id.therapy_color_help_page_1)
                .setSelected((page == 0) ? true : false);
        helpPageIndicators.findViewById(R.id.therapy_color_help_page_2)
                .setSelected((page == 1) ? true : false);
        helpPageIndicators.findViewById(R.id.therapy_color_help_page_3)
                .setSelected((page == 2) ? true : false);
        helpPageIndicators.findViewById(R.id.therapy_color_help_page_4)
                .setSelected((page == 3) ? true : false);
        helpPageIndicators.findViewById(R.id.therapy_color_help_page_5)
                .setSelected((page == 4) ? true : false);
        helpPageIndicators.findViewById(R.id.therapy_color_help_page_6)
                .setSelected((page == 5) ? true : false);
        helpPageIndicators.findViewById(R.id.therapy_color_help_page_7)
                .setSelected((page == 6) ? true : false);
        helpPageIndicators.findViewById(R.id.therapy_color_help_page_8)
                .setSelected((page == 7) ? true : false);
        helpPageIndicators.findViewById(R.id.therapy_color_help_page_9)
                .setSelected((page == 8) ? true : false);
    }

    /**
     * Builds each upper page on demand; the inflated view itself is returned as the page key, so
     * isViewFromObject only needs an identity check.
     */
    private PagerAdapter mAdapter = new PagerAdapter() {
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return PAGE_MAX;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Undoes instantiateItem by removing the same view that was added to the container
            // there.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Trace.d();
            View view = null;
            switch (position) {
                case 0:
                    view = inflater.inflate(R.layout.therapy_color_guide_main_top, null);
                    break;
                case 1:
                    view = inflater.inflate(R.layout.therapy_color_guide_white_top, null);
                    break;
                case 2:
                    view = inflater.inflate(R.layout.therapy_color_guide_red_top, null);
                    break;
                case 3:
                    view = inflater.inflate(R.layout.therapy_color_guide_orange_top, null);
                    break;
                case 4:
                    view = inflater.inflate(R.layout.therapy_color_guide_yellow_top, null);
                    break;
                case 5:
                    view = inflater.inflate(R.layout.therapy_color_guide_green_top, null);
                    break;
                case 6:
                    view = inflater.inflate(R.layout.therapy_color_guide_blue_top, null);
                    break;
                case 7:
                    view = inflater.inflate(R.layout.therapy_color_guide_navy_top, null);
                    break;
                case 8:
                    view = inflater.inflate(R.layout.therapy_color_guide_purple_top, null);
                    break;
            }
            // Tags the view with its position, e.g. "page2" for the red layout, so it can be found
            // in the pager by tag.
            view.setTag("page" + position);
            container.addView(view);
            return view;
        }
    };

    /**
     * Inflates a fresh lower layout for the given page and swaps it into the container in place of
     * the previous one. A page outside 0..8 returns before touching the container, which keeps its
     * current content.
     */
    private void updateBottomContent(int page) {
        View view = null;
        switch (page) {
            case 0:
                view = inflater.inflate(R.layout.therapy_color_guide_main_bottom, null);
                break;
            case 1:
                view = inflater.inflate(R.layout.therapy_color_guide_white_bottom, null);
                break;
            case 2:
                view = inflater.inflate(R.layout.therapy_color_guide_red_bottom, null);
                break;
            case 3:
                view = inflater.inflate(R.layout.therapy_color_guide_orange_bottom, null);
                break;
            case 4:
                view = inflater.inflate(R.layout.therapy_color_guide_yellow_bottom, null);
                break;
            case 5:
                view = inflater.inflate(R.layout.therapy_color_guide_green_bottom, null);
                break;
            case 6:
                view = inflater.inflate(R.layout.therapy_color_guide_blue_bottom, null);
                break;
            case 7:
                view = inflater.inflate(R.layout.therapy_color_guide_navy_bottom, null);
                break;
            case 8:
                view = inflater.inflate(R.layout.therapy_color_guide_purple_bottom, null);
                break;
            default:
                return;
        }
        // The lower layout is stretched to fill the whole container in both directions.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Clearing first keeps exactly one page's lower layout in the container at a time.
        bottomContainer.removeAllViews();
        bottomContainer.addView(view, params);
    }
}
