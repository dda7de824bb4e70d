/*
 * Shows a four-page info screen for the last controlled air cleaner: a spec page built locally,
 * and manual, video guide and FAQ pages filled from JSON fetched over HTTP. Tab taps and ViewPager
 * swipes both update mSelectedMenu and call a per-page getter. Each getter inflates its page once,
 * caches it in a field, and starts that page's network load only while its state is CONTENT_NONE.
 * A load moves the state to CONTENT_LOADING, parses the reply into a list field and hands the row
 * building to post. On failure the state returns to CONTENT_NONE and the shared error view is
 * shown. Video rows load YouTube thumbnails through one shared listener that keeps per-row state
 * in view tags, and the FAQ page adds a category filter dialog and an accordion of answers.
 */
package kr.alrazo.app.airpurifier.view;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.zenledex.lib.http.Http;
import com.zenledex.lib.http.HttpCallback;
import com.zenledex.lib.util.Trace;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import kr.alrazo.app.airpurifier.AirCleaner;
import kr.alrazo.app.airpurifier.AppActivity;
import kr.alrazo.app.airpurifier.AppDataFrame;
import kr.alrazo.app.airpurifier.AppDialog;
import kr.alrazo.app.airpurifier.R;
import kr.alrazo.app.airpurifier.storage.AppStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one cached View per page, plus a load state and a parsed list for each network page. These
 * fields persist across attaches; onViewAttached resets only the load states and the YouTube
 * prompt flag.
 */
public class MenuAirCleanerInfoHolder extends ViewHolder {

    /**
     * Request code given to the YouTube error dialog; onActivityResult matches it to re-check the
     * service after the user returns.
     */
    private static final int YOUTUBE_DIALOG_REQUEST = 0x00009008;
    // View tag keys: the thumbnail loader and the item view holding the thumbnail
    private static final int YOUTUBE_LOADER_TAG_ID = 0x8f909090;
    private static final int YOUTUBE_VIDEO_CONTAINER_TAG_ID = 0x8f909091;
    private RelativeLayout mContentContainer;
    private AirCleaner mAirCleaner;
    /**
     * Tab indices double as ViewPager positions, so TAB_SPEC to TAB_FAQ must stay 0 to 3, in step
     * with PAGE_MAX.
     */
    private static final int TAB_SPEC = 0x00000000;
    private static final int TAB_MANUAL = TAB_SPEC + 1;
    private static final int TAB_VIDEO_GUIDE = TAB_MANUAL + 1;
    private static final int TAB_FAQ = TAB_VIDEO_GUIDE + 1;

    /**
     * Set the first time the recoverable-error dialog is shown, so checkYouTubeApi offers it at
     * most once per attach; onViewAttached clears it.
     */
    private boolean mYoutubeActivationConfirmed = false;
    /**
     * Created lazily in buildVideoListViews and shared by every thumbnail view. It keeps no
     * per-row state and reads the video id, loader and row from view tags instead.
     */
    private YoutubeThumbnailListener youtubeThumbnailListener;

    /**
     * Carries each thumbnail from initialization to image. On success it stores the loader in a
     * tag, shows the row's loading animation and requests the video. On load it stops the
     * animation and releases the loader. On either failure it shows a fallback icon.
     */
    private final class YoutubeThumbnailListener implements YouTubeThumbnailView.OnInitializedListener, YouTubeThumbnailLoader.OnThumbnailLoadedListener {

        @Override
        public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader) {

            // The untagged slot holds the video id, which buildVideoListViews sets before calling
            // initialize.
            String videoId = (String) view.getTag();
            loader.setOnThumbnailLoadedListener(this);
            // Stored so that onThumbnailLoaded can release this exact loader later.
            view.setTag(YOUTUBE_LOADER_TAG_ID, loader);

            // Only rows tagged with their item view get the spinner; without that tag just the
            // thumbnail loads.
            if (view.getTag(YOUTUBE_VIDEO_CONTAINER_TAG_ID) != null) {
                View videoContainer = (View) view.getTag(YOUTUBE_VIDEO_CONTAINER_TAG_ID);
                videoContainer.findViewById(R.id.video_preview_loading_container).setVisibility(View.VISIBLE);
                ((AnimationDrawable) videoContainer.findViewById(R.id.video_preview_loading).getBackground()).start();
            }

            // Starts the asynchronous fetch; the result arrives in onThumbnailLoaded or
            // onThumbnailError.
            loader.setVideo(videoId);

        }

        @Override
        public void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult errorReason) {

            // Clears any animation left on the thumbnail before the fallback icon replaces it.
            if (view.getAnimation() != null) {
                view.getAnimation().cancel();
                view.setAnimation(null);
            }

            view.setImageResource(R.drawable.video_unloading_logo_icon);
        }

        @Override
        public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {

            // Read before the spinner is stopped; this is null if no loader was stored for this
            // view.
            Object loader = view.getTag(YOUTUBE_LOADER_TAG_ID);

            if (view.getTag(YOUTUBE_VIDEO_CONTAINER_TAG_ID) != null) {
                View child = (View) view.getTag(YOUTUBE_VIDEO_CONTAINER_TAG_ID);
                ((AnimationDrawable) child.findViewById(R.id.video_preview_loading).getBackground()).stop();
                child.findViewById(R.id.video_preview_loading_container).setVisibility(View.GONE);

            }

            // Releases the loader once its single thumbnail is shown, and clears the tag so no
            // stale loader stays on the view.
            if (loader != null && loader instanceof YouTubeThumbnailLoader) {
                ((YouTubeThumbnailLoader) loader).release();
                view.setTag(YOUTUBE_LOADER_TAG_ID, null);
            }

        }

        @Override
        public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason errorReason) {

            // Stops the row spinner the same way a successful load does, then shows the unloading
            // icon instead of a thumbnail.
            if (view.getTag(YOUTUBE_VIDEO_CONTAINER_TAG_ID) != null) {
                View videoContainer = (View) view.getTag(YOUTUBE_VIDEO_CONTAINER_TAG_ID);
                ((AnimationDrawable) videoContainer.findViewById(R.id.video_preview_loading).getBackground()).stop();
                videoContainer.findViewById(R.id.video_preview_loading_container).setVisibility(View.GONE);

            }

            view.setImageResource(R.drawable.video_unloading_logo_icon);
        }

    }

    /**
     * Per-tab load state. CONTENT_NONE means not requested yet, or a retry is allowed.
     * CONTENT_LOADING means a request is in flight, and CONTENT_LOADED means the list is filled.
     */
    private final int CONTENT_NONE = 0;
    private final int CONTENT_LOADING = CONTENT_NONE + 1;
    private final int CONTENT_LOADED = CONTENT_LOADING + 1;
    /**
     * Index of the visible tab. showLoading and showContentErrorMessage read this field, not the
     * tab whose load is running, to decide whether the shared overlay is used.
     */
    private int mSelectedMenu;
    /**
     * mManualState, mVideoGuideState and mFaqState each hold one of the CONTENT_* values above.
     */
    private int mManualState;
    /**
     * Page views are inflated once and reused, so instantiateItem re-adds the same instance after
     * destroyItem has removed it.
     */
    private View mSpecPage;
    private View mManualPage;
    private View mVideoPage;
    private View mFaqPage;
    private int mVideoGuideState;
    private int mFaqState;
    /**
     * Selected FAQ category, or null for all categories. The dialog sets it and updateFaqList
     * applies it.
     */
    private String mFaqSection = null;

    /**
     * Non-null only while the category dialog is open. Its dismiss listener nulls it, which lets
     * the next click build a fresh dialog.
     */
    AppDialog mFaqCategorySelectionDialog = null;
    /**
     * Rotation loaded once in createView and rewound by each showLoading call.
     */
    private Animation mLoadingAnimation;

    private static final boolean PAGING = true;
    /**
     * Four pages when an air cleaner is known; must equal the number of TAB_* values.
     */
    private static final int PAGE_MAX = 4;
    private ViewPager mPager;

    /**
     * Swipe path. It mirrors onTabSelected by storing the page and highlighting its tab, then
     * calls the page's getter. That getter starts a load only if the page is still in
     * CONTENT_NONE, for example after a failed request.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int page) {

            Trace.d();
            mSelectedMenu = page;

            updateTabMenu();

            // 미리 처리
            switch(mSelectedMenu) {
                case TAB_SPEC :         getSpecContent(true); break;
                case TAB_MANUAL :
                    getManualContent(true); break;
                case TAB_VIDEO_GUIDE :
                    // Checked before the getter so that a loaded video page prompts about the
                    // YouTube service when it becomes visible. checkYouTubeApi does nothing unless
                    // this tab is selected and its list is loaded.
                    checkYouTubeApi();
                    getVideoGuideContent(true); break;
                case TAB_FAQ :
                    getFaqContent(true); break;
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Serves the cached page views. getCount is 0 unless createView found an air cleaner, so with
     * no saved device the pager stays empty.
     */
    private PagerAdapter mAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            if (mAirCleaner != null) {
                return PAGE_MAX;
            }

            return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page View itself as the key object, so an identity
            // comparison is enough.
            return (view == object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            Trace.d();

            View item = null;
            // The position check limits the switch below to 0 to 3; any other position returns
            // null.
            if (mAirCleaner != null && position >= 0 && position < PAGE_MAX) {
                ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                switch (position) {
                    case TAB_SPEC: item = getSpecContent(true); break;
                    case TAB_MANUAL: item = getManualContent(true); break;
                    case TAB_VIDEO_GUIDE:
                        checkYouTubeApi();
                        item = getVideoGuideContent(true); break;
                    case TAB_FAQ: item = getFaqContent(true); break;
                    default : return null;
                }
                // Tags the pages "page0" to "page3"; for example, the FAQ page at position 3 gets
                // "page3".
                item.setTag("page" + position);
                // MATCH_PARENT on both axes makes each page fill the pager.
                container.addView(item, param);


            }

            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the page stays cached in its field for the next
            // instantiateItem.
            container.removeView((View)object);
        }
    };

    /**
     * Registers this holder under HolderId.MENU_AIR_CLEANER_INFO; its view comes from createView.
     */
    public MenuAirCleanerInfoHolder(AppActivity activity, Object param) {
        super(activity, HolderId.MENU_AIR_CLEANER_INFO, param);
    }

    /**
     * Back hands navigation to the activity's holder history. The four tab buttons move the pager,
     * which also fires onPageSelected when the page actually changes.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();

            switch (id) {

                case R.id.actionbar_back_button : mActivity.backHolderHistory(); break;

                case  R.id.tab_menu_spec : onTabSelected(TAB_SPEC); break;
                case R.id.tab_menu_manual : onTabSelected(TAB_MANUAL); break;
                case R.id.tab_menu_video_guide : onTabSelected(TAB_VIDEO_GUIDE); break;
                case R.id.tab_menu_faq : onTabSelected(TAB_FAQ); break;

            }
        }

    };


    @Override
    protected View createView() {
        // Wires the back and tab buttons to the shared click listener before the pager and device
        // lookup.
        View holder = mInflater.inflate(R.layout.holder_menu_air_cleaner_info, null);

        holder.findViewById(R.id.actionbar_back_button).setOnClickListener(mClickListener);


        holder.findViewById(R.id.tab_menu_spec).setOnClickListener(mClickListener);
        holder.findViewById(R.id.tab_menu_manual).setOnClickListener(mClickListener);
        holder.findViewById(R.id.tab_menu_video_guide).setOnClickListener(mClickListener);
        holder.findViewById(R.id.tab_menu_faq).setOnClickListener(mClickListener);

        mPager = (ViewPager) holder.findViewById(R.id.menu_air_cleaner_info_content_pager);
        mPager.setVisibility(View.VISIBLE);


        AppStorage storage = AppStorage.getInstance();
        // Resolves the device by the last controlled MAC address. If none matches, mAirCleaner
        // stays null, the adapter reports 0 pages and the spec page keeps its layout defaults.
        mAirCleaner = storage.getAirCleanerByMacAddress(storage.getLastControlledAirCleanerMacAddress());

        mLoadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);

        return holder;
    }

    ArrayList<AppDataFrame.ManualItem> mManualList = new ArrayList<>();
    private ArrayList<AppDataFrame.VideoGuideItem> mVideoList = new ArrayList<>();
    ArrayList<String> mFaqSections = new ArrayList<>();
    private ArrayList<AppDataFrame.FaqItem> mFaqList = new ArrayList<>();

    /**
     * Runs on each attach. It resets the three load states so the lists are fetched again, binds
     * the adapter, selects the spec tab, then prefetches every page.
     */
    @Override
    public void onViewAttached(View rootView) {

        mManualState = CONTENT_NONE;
        mVideoGuideState = CONTENT_NONE;
        mFaqState = CONTENT_NONE;

        mYoutubeActivationConfirmed = false;

        // spec : 0, manual : 1, video guide : 2, FAQ : 3

        if (PAGING) {
            // The adapter must be set before onTabSelected, because setCurrentItem acts on the
            // adapter's pages.
            mPager.setAdapter(mAdapter);
            mPager.addOnPageChangeListener(mPageChangeListener);

            onTabSelected(TAB_SPEC);
        }
        
        // Prefetches with updateUi false, so no spinner covers the spec page. Pages the adapter
        // creates afterwards find their state at CONTENT_LOADING or CONTENT_LOADED and send no
        // second request.
        loadAllContents();

    }


    /**
     * Runs in order: spec, manual, YouTube check, video, FAQ. Each network getter starts its
     * request only from CONTENT_NONE.
     */
    private void loadAllContents() {

        Trace.d();
        getSpecContent(false);
        getManualContent(false);
        checkYouTubeApi();
        getVideoGuideContent(false);
        getFaqContent(false);

    }

    /**
     * Tap path. The pager is moved before mSelectedMenu is set, so the field ends at the tapped
     * tab even if the page listener ran in between.
     */
    public void onTabSelected(int selected) {
        Trace.d("menu:"+selected);
        mPager.setCurrentItem(selected);

        mSelectedMenu = selected;

        updateTabMenu();
    }

    /**
     * For a value from 0 to 3 exactly one tab button is selected; for any other value none are.
     */
    public void updateTabMenu() {

        Trace.d();

        mHolderView.findViewById(R.id.tab_menu_spec).setSelected(mSelectedMenu == TAB_SPEC);
        mHolderView.findViewById(R.id.tab_menu_manual).setSelected(mSelectedMenu == TAB_MANUAL);
        mHolderView.findViewById(R.id.tab_menu_video_guide).setSelected(mSelectedMenu == TAB_VIDEO_GUIDE);
        mHolderView.findViewById(R.id.tab_menu_faq).setSelected(mSelectedMenu == TAB_FAQ);
    }

    /**
     * The spec page has no network load, so on that tab the spinner and the error view are both
     * hidden instead of shown.
     */
    private void showLoading() {

        Trace.d();

        if (mSelectedMenu != TAB_SPEC) {
            // Rewinds the shared rotation so that each showing starts from the beginning.
            mLoadingAnimation.reset();
            mHolderView.findViewById(R.id.menu_air_cleaner_info_content_loading).startAnimation(mLoadingAnimation);
            mHolderView.findViewById(R.id.menu_air_cleaner_info_content_loading).setVisibility(View.VISIBLE);
            mHolderView.findViewById(R.id.menu_air_cleaner_info_content_error).setVisibility(View.GONE);
        }
        else {
            mHolderView.findViewById(R.id.menu_air_cleaner_info_content_loading).setAnimation(null);
            mHolderView.findViewById(R.id.menu_air_cleaner_info_content_loading).setVisibility(View.GONE);
            mHolderView.findViewById(R.id.menu_air_cleaner_info_content_error).setVisibility(View.GONE);
        }
    }

    /**
     * As in showLoading, the error view appears only when a non-spec tab is selected; on the spec
     * tab both overlays are hidden.
     */
    private void showContentErrorMessage() {

        Trace.d();

        if (mSelectedMenu != TAB_SPEC) {

            mHolderView.findViewById(R.id.menu_air_cleaner_info_content_loading).setAnimation(null);
            mHolderView.findViewById(R.id.menu_air_cleaner_info_content_loading).setVisibility(View.GONE);
            mHolderView.findViewById(R.id.menu_air_cleaner_info_content_error).setVisibility(View.VISIBLE);
        }
        else {
            mHolderView.findViewById(R.id.menu_air_cleaner_info_content_loading).setAnimation(null);
            mHolderView.findViewById(R.id.menu_air_cleaner_info_content_loading).setVisibility(View.GONE);
            mHolderView.findViewById(R.id.menu_air_cleaner_info_content_error).setVisibility(View.GONE);
        }
    }

    /**
     * Hides both shared overlays whatever the tab. It is called when a page is served from cache
     * and after a list finishes parsing.
     */
    private void contentLoaded() {
        Trace.d();
        mHolderView.findViewById(R.id.menu_air_cleaner_info_content_loading).setAnimation(null);
        mHolderView.findViewById(R.id.menu_air_cleaner_info_content_loading).setVisibility(View.GONE);
        mHolderView.findViewById(R.id.menu_air_cleaner_info_content_error).setVisibility(View.GONE);
    }



    /**
     * Built once from mAirCleaner without any request, so the overlays are cleared at once and
     * updateUi has no effect here.
     */
    private View getSpecContent(boolean updateUi) {

        Trace.d();

        if (mSpecPage == null) {
            mSpecPage = mInflater.inflate(R.layout.air_cleaner_info_spec, null);

            if (mAirCleaner != null) {
                ((TextView) mSpecPage.findViewById(R.id.spec_name)).setText(mAirCleaner.getDeviceName());

                ((TextView) mSpecPage.findViewById(R.id.spec_model_name)).setText("ATOMYAIR018W");

                ((TextView) mSpecPage.findViewById(R.id.spec_model_number)).setText(getString(R.string.label_model_number_prefix) + "0110212ACD");
            }

        }


        contentLoaded();

        return mSpecPage;
    }


    /**
     * Inflates the manual page once. While the state is CONTENT_NONE it starts loadManualContent,
     * and shows the spinner only when updateUi is true. In CONTENT_LOADING or CONTENT_LOADED it
     * clears the overlays instead.
     */
    private View getManualContent(boolean updateUi) {

        Trace.d();

        if (mManualPage == null) {
            mManualPage = mInflater.inflate(R.layout.air_cleaner_info_manual, null);
        }

        if (mManualState == CONTENT_NONE) {
            if (updateUi) {
                showLoading();
            }

            loadManualContent((ViewGroup) mManualPage.findViewById(R.id.manual_container));
        }
        else {
            contentLoaded();
        }

        return mManualPage;
    }


    /**
     * Follows the same pattern as getManualContent, for the video page and its
     * video_guide_container.
     */
    private View getVideoGuideContent(boolean updateUi) {

        Trace.d();

        if (mVideoPage == null) {
            mVideoPage = mInflater.inflate(R.layout.air_cleaner_info_video_guide, null);
        }

        if (mVideoGuideState == CONTENT_NONE) {
            if (updateUi) {
                showLoading();
            }

            loadVideoContent((ViewGroup) mVideoPage.findViewById(R.id.video_guide_container));
        }
        else {
            contentLoaded();
        }

        return mVideoPage;
    }


    /**
     * Beyond the shared load pattern, it refreshes the section label from mFaqSection on every
     * call and, once the list is loaded, reapplies the category filter through updateFaqList.
     */
    private View getFaqContent(boolean updateUi) {

        Trace.d();

        if (mFaqPage == null) {
            mFaqPage = mInflater.inflate(R.layout.air_cleaner_info_faq, null);
            // The listener is attached once, at inflation, because the page view is reused.
            mFaqPage.findViewById(R.id.faq_section_selector).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showCategorySelectionDialog();
                        }
                    }
            );
        }

        if (mFaqSection == null) {
            ((TextView) mFaqPage.findViewById(R.id.faq_section_text)).setText(R.string.label_all_section);
        }
        else {
            ((TextView) mFaqPage.findViewById(R.id.faq_section_text)).setText(mFaqSection);
        }

        if (mFaqState == CONTENT_NONE) {
            if (updateUi) {
                showLoading();
            }

            loadFaqContent((ViewGroup) mFaqPage.findViewById(R.id.faq_guide_container));
        }
        else {
            contentLoaded();
            updateFaqList();
        }

        return mFaqPage;
    }

    /**
     * Resets every row to collapsed and unselected. With mFaqSection null it shows all rows.
     * Otherwise it shows only rows whose FaqItem tag has an equal category; for example, section A
     * hides a row in category B. Rows without a FaqItem tag are hidden while a filter is set.
     */
    private void updateFaqList() {

        Trace.d();

        if (mFaqPage != null) {
            if (mFaqSection == null) {
                ((TextView) mFaqPage.findViewById(R.id.faq_section_text)).setText(R.string.label_all_section);
            }
            else {
                ((TextView) mFaqPage.findViewById(R.id.faq_section_text)).setText(mFaqSection);
            }

            ViewGroup container = (ViewGroup) mFaqPage.findViewById(R.id.faq_guide_container);
            for (int i = 0; i < container.getChildCount(); ++ i) {
                View child = container.getChildAt(i);
                // Collapsing every row here means a filter change never leaves answers open on a
                // row that becomes hidden.
                child.findViewById(R.id.faq_symptom).setSelected(false);
                child.findViewById(R.id.faq_qna_container).setVisibility(View.GONE);
                if (mFaqSection == null) {
                    child.setVisibility(View.VISIBLE);
                }
                else {
                    Object tag = child.getTag();
                    if (tag != null && tag instanceof AppDataFrame.FaqItem) {
                        AppDataFrame.FaqItem item = (AppDataFrame.FaqItem) tag;

                        if (mFaqSection.equals(item.getCategory())) {
                            child.setVisibility(View.VISIBLE);
                        }
                        else {
                            child.setVisibility(View.GONE);
                        }
                    }
                    else {
                        child.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Builds a new dialog each time it opens: one all-sections row tagged null, then one row per
     * entry of mFaqSections, tagged with its name. Tapping a row stores its tag in mFaqSection,
     * dismisses the dialog and refilters. Does nothing while a dialog is already open.
     */
    private void showCategorySelectionDialog() {

        Trace.d();

        if (mFaqCategorySelectionDialog == null) {

            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mFaqCategorySelectionDialog = new AppDialog(getContext());
            mFaqCategorySelectionDialog.setContentView(LayoutInflater.from(getContext())
                    .inflate(R.layout.faq_category_selection_dialog, null), param);

            View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {


                    if(view.getTag() != null) {
                        // A null tag, which is set only on the all-sections row, clears the
                        // filter.
                        mFaqSection = (String) view.getTag();
                    }
                    else {
                        mFaqSection = null;
                    }

                    mFaqCategorySelectionDialog.dismiss();

                    // Refilters the existing rows in place; no request is made.
                    updateFaqList();

                }

            };

            ViewGroup.LayoutParams itemParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout container = (LinearLayout) mFaqCategorySelectionDialog.findViewById(R.id.faq_category_container);
            // The all-sections row always comes first.
            View child = mInflater.inflate(R.layout.faq_category_item, null);
            ((TextView) child.findViewById(R.id.category_name)).setText(R.string.label_all_section);
            child.setTag(null);
            container.addView(child, itemParam);
            child.setOnClickListener(clickListener);

            // loadFaqContent fills mFaqSections, so before the FAQ list loads, the dialog offers
            // only the all-sections row.
            if (mFaqSections != null && mFaqSections.size() > 0) {

                for (String str : mFaqSections) {
                    child = mInflater.inflate(R.layout.faq_category_item, null);
                    ((TextView) child.findViewById(R.id.category_name)).setText(str);
                    child.setTag(str);
                    container.addView(child, itemParam);
                    child.setOnClickListener(clickListener);
                }

                // child is now the last category row, and its divider is hidden. For example,
                // sections [A, B] give the rows all, A, B, and only B loses its divider. With no
                // sections, the all row keeps its divider.
                if (child != null) {
                    child.findViewById(R.id.category_item_divider).setVisibility(View.GONE);
                }
            }

            mFaqCategorySelectionDialog.findViewById(R.id.dialog_close).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mFaqCategorySelectionDialog.dismiss();
                    }
                }
            );

            mFaqCategorySelectionDialog.setCancelable(true);
            mFaqCategorySelectionDialog.setCanceledOnTouchOutside(true);
            mFaqCategorySelectionDialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Clearing the field here is what lets the next selector click open a new
                        // dialog.
                        mFaqCategorySelectionDialog = null;
                    }
                }
            );

            Trace.d("mFaqCategorySelectionDialog show");
            mFaqCategorySelectionDialog.show();
        }


    }

    /**
     * Fetches the manual list once per CONTENT_NONE cycle. The state goes to CONTENT_LOADING
     * before the request, to CONTENT_LOADED after a non-empty manuals array is parsed, and back to
     * CONTENT_NONE on a failed result, so the next getter call retries.
     */
    private void loadManualContent(final ViewGroup container) {

        Trace.d();

        if (mManualState == CONTENT_NONE) {
            // Set before sending, so calls made while the reply is pending see LOADING and start
            // no other request.
            mManualState = CONTENT_LOADING;

            try {
                HttpURLConnection conn = Http.getHttpConnection("http://content-server.example:3008/api/meta/manual.json");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Connection", "close");
                Http.get(conn, new HttpCallback() {
                    @Override
                    public void onResult(int responseCode, String result) {

                        if (Http.isOkResponse(responseCode) && result != null) {
                            AppDataFrame.ManualItem item;
                            JSONObject obj = null;
                            JSONArray array;
                            boolean loadComplete = false;
                            try {
                                obj = new JSONObject(result);

                                // The clear is posted before any row runnable. If the posts run in
                                // order, the old rows are removed before the new ones arrive, so a
                                // reload after re-attach does not duplicate rows.
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        container.removeAllViews();
                                    }
                                });

                                if (obj.has("manuals") && !obj.isNull("manuals")) {

                                    try {
                                        array = obj.getJSONArray("manuals");

                                        if (array.length() > 0) {
                                            int index;
                                            // Cleared only once a non-empty array has arrived, so
                                            // a failed reload keeps the previous list.
                                            mManualList.clear();

                                            for (index = 0; index < array.length(); ++index) {
                                                // Entries for which ManualItem.from returns null are
                                                // dropped, so the list can be shorter than the
                                                // array.
                                                item = AppDataFrame.ManualItem.from(array.getJSONObject(index));
                                                if (item != null) {
                                                    mManualList.add(item);
                                                }
                                            }

                                            // Marked loaded even if every entry was dropped;
                                            // buildManualListViews then adds nothing.
                                            mManualState = CONTENT_LOADED;

                                            post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    contentLoaded();
                                                }
                                            });

                                            // Set before the rows are built, so the return below
                                            // skips the failure path.
                                            loadComplete = true;

                                            buildManualListViews(container);

                                        }

                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Reached with loadComplete false when JSON parsing threw, when
                            // manuals was absent or null, or when the array was empty.
                            if (loadComplete) {
                                return;
                            }

                            mManualState = CONTENT_NONE;
                        }
                        // An error status, bad JSON or an empty list ends as a failed request.
                        onFailed();
                    }

                    @Override
                    public void onFailed() {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // The reset is repeated inside the post, so the retry state is set
                                // even when Http calls onFailed directly rather than through
                                // onResult.
                                mManualState = CONTENT_NONE;
                                showContentErrorMessage();
                            }
                        });
                    }

                });


            }
            catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Posts one runnable per non-null item and sleeps 50 ms after each, holding the calling thread
     * about 50 ms per item; for example, 12 items take about 600 ms.
     */
    private void buildManualListViews(final ViewGroup container) {

        Trace.d();

        if (container != null && mManualList.size() > 0) {

            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int index = 0;

            for (index = 0; index < mManualList.size(); ++ index) {
                final AppDataFrame.ManualItem item = mManualList.get(index);

                if (item != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {

                            // The row number comes from the container's child count when the
                            // runnable runs, so after the posted clear the rows read 1, 2, 3 in
                            // list order.
                            View child = mInflater.inflate(R.layout.air_cleaner_info_manual_item, null);
                            ((TextView) child.findViewById(R.id.manual_item_number)).setText("" + (container.getChildCount() + 1));
                            ((TextView) child.findViewById(R.id.manual_item_depth1_text)).setText(item.getMainContent());

                            // Sub-contents go into the depth-2 container, each prefixed with "- ",
                            // and that container is made visible only when the item has some.
                            if (item.hasSubContents()) {
                                ArrayList<String> array = item.getSubContents();
                                LinearLayout layout = (LinearLayout) child.findViewById(R.id.manual_item_depth2_container);
                                View subView = null;

                                for (String str : array) {
                                    subView = mInflater.inflate(R.layout.air_cleaner_info_manual_sub_item, null);
                                    ((TextView) subView.findViewById(R.id.manual_sub_item_text)).setText("- " + str);

                                    layout.addView(subView, param);
                                }

                                layout.setVisibility(View.VISIBLE);
                            }

                            container.addView(child, param);

                        }
                    });

                    // spread the item views over successive UI posts
                    try {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    /**
     * Acts only when the video tab is selected and its list is loaded. If the YouTube app is
     * missing it shows a toast. If the API service reports a user-recoverable error it shows the
     * service's error dialog, once per attach. Any other non-success result is shown in a toast
     * with the result's name.
     */
    private void checkYouTubeApi() {

        if (mSelectedMenu == TAB_VIDEO_GUIDE && mVideoGuideState == CONTENT_LOADED) {

            if (YouTubeIntents.isYouTubeInstalled(getContext()) == true) {

                YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getContext());

                if (result.isUserRecoverableError()) {

                    if (!mYoutubeActivationConfirmed) {
                        mYoutubeActivationConfirmed = true;
                        // The empty cancel listener means cancelling only closes the dialog. Later
                        // checks run again, but the flag keeps the dialog from reappearing.
                        result.getErrorDialog(getActivity(), YOUTUBE_DIALOG_REQUEST, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {

                            }
                        }).show();
                    }
                }
                else if (result != YouTubeInitializationResult.SUCCESS) {
                    showToast(String.format(getString(R.string.format_youtube_error_player), result.toString()));
                }

            }
            else {
                showToast(getString(R.string.message_can_not_preview_because_not_installed_youtube_app));
            }

        }

    }

    /**
     * After the YouTube error dialog returns while the video tab is shown, re-checks the service.
     * On success it asks for the video content again, and loadVideoContent sends a request only if
     * the state is CONTENT_NONE. If no video page exists yet, the adapter is notified of a data
     * change instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == YOUTUBE_DIALOG_REQUEST && mSelectedMenu == TAB_VIDEO_GUIDE) {

            YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getContext());
            if (result == YouTubeInitializationResult.SUCCESS) {
                if (mVideoPage != null) {
                    loadVideoContent((ViewGroup) mVideoPage.findViewById(R.id.video_guide_container));
                }
                else {
                    mPager.getAdapter().notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Opens the watch URL for the id with a force_fullscreen extra; a null id does nothing.
     */
    private void showYoutubeVideo(String videoId) {

        if (videoId != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
            intent.putExtra("force_fullscreen", true);
            startActivity(intent);
        }

    }


    /**
     * Picks the richest player the device can resolve: the YouTube app with fullscreen and
     * finish-on-end options, then the plain YouTube play intent, then a web watch URL.
     */
    public void watchYoutubeVideo(String id){
        try {
            Intent intent = YouTubeIntents.canResolvePlayVideoIntentWithOptions(getContext())
                    ? YouTubeIntents.createPlayVideoIntentWithOptions(getContext(), id, true /* fullscreen */, true /* finish after video end */)
                    : YouTubeIntents.canResolvePlayVideoIntent(getContext())
                    ? YouTubeIntents.createPlayVideoIntent(getContext(), id)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + id));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Used when the chosen activity cannot be started: the web watch URL is tried once
            // more.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + id)));
        }
    }

    /**
     * Same state cycle as loadManualContent, for the videos array. Parsed items go to mVideoList
     * and buildVideoListViews renders them.
     */
    private void loadVideoContent(final ViewGroup container) {

        Trace.d();

        if (mVideoGuideState == CONTENT_NONE) {
            mVideoGuideState = CONTENT_LOADING;

            try {
                HttpURLConnection conn = Http.getHttpConnection("http://content-server.example:3008/api/meta/videoguide.json");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Connection", "close");
                Http.get(conn, new HttpCallback() {
                    @Override
                    public void onResult(int responseCode, String result) {

                        if (Http.isOkResponse(responseCode) && result != null) {
                            AppDataFrame.VideoGuideItem item;
                            JSONObject obj = null;
                            JSONArray array;
                            boolean loadComplete = false;
                            try {
                                obj = new JSONObject(result);

                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clears the old rows first, for the same reason as in
                                        // loadManualContent.
                                        container.removeAllViews();
                                    }
                                });

                                if (obj.has("videos") && !obj.isNull("videos")) {

                                    try {
                                        array = obj.getJSONArray("videos");

                                        if (array.length() > 0) {
                                            int index;
                                            mVideoList.clear();

                                            for (index = 0; index < array.length(); ++index) {
                                                item = AppDataFrame.VideoGuideItem.from((array.getJSONObject(index)));
                                                if (item != null) {
                                                    mVideoList.add(item);
                                                }
                                            }

                                            // The loaded state is set before the rows exist, which
                                            // lets checkYouTubeApi act on the next selection of
                                            // this tab.
                                            mVideoGuideState = CONTENT_LOADED;

                                            post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    contentLoaded();
                                                }
                                            });

                                            loadComplete = true;

                                            buildVideoListViews(container);

                                        }

                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (loadComplete) {
                                return;
                            }

                            mVideoGuideState = CONTENT_NONE;
                        }
                        // An error status, bad JSON or an empty list ends as a failed request.
                        onFailed();
                    }

                    @Override
                    public void onFailed() {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                mVideoGuideState = CONTENT_NONE;
                                showContentErrorMessage();
                            }
                        });
                    }

                });


            }
            catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Adds one row per video. Each runnable inflates the row, tags the thumbnail with the video id
     * and the row, starts thumbnail initialization with the API key from resources, and makes the
     * whole row open the video. Like the manual builder, it sleeps 50 ms after each post.
     */
    private void buildVideoListViews(final ViewGroup container) {

        Trace.d();

        if (container != null && mVideoList.size() > 0) {

            final String youtubeKey = getString(R.string.google_youtube_api_key);
            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int index = 0;

            View.OnClickListener videoClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Object obj = view.getTag();

                    // The runnable below tags each row with its VideoGuideItem; a tap on a view
                    // with any other tag is ignored.
                    if (obj != null && obj instanceof AppDataFrame.VideoGuideItem) {
                        AppDataFrame.VideoGuideItem item = (AppDataFrame.VideoGuideItem) obj;

                        watchYoutubeVideo(item.getVideoId());

                    }

                }
            };

            if (youtubeThumbnailListener == null) {
                youtubeThumbnailListener = new YoutubeThumbnailListener();
            }

            for (index = 0; index < mVideoList.size(); ++ index) {
                final AppDataFrame.VideoGuideItem item = mVideoList.get(index);

                if (item != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {

                            View child = mInflater.inflate(R.layout.air_cleaner_info_video_youtube_item, null);
                            YouTubeThumbnailView viewer = (YouTubeThumbnailView) child.findViewById(R.id.video_preview);
                            // Both tags must be set before initialize, because
                            // onInitializationSuccess reads them.
                            viewer.setTag(item.getVideoId());
                            viewer.setTag(YOUTUBE_VIDEO_CONTAINER_TAG_ID, child);
                            viewer.initialize(youtubeKey, youtubeThumbnailListener);

                            ((TextView) child.findViewById(R.id.video_date)).setText(item.getDate());
                            ((TextView) child.findViewById(R.id.video_title)).setText(item.getTitle());
                            ((TextView) child.findViewById(R.id.video_play_time)).setText(item.getPlayTime());

                            child.setTag(item);
                            child.setOnClickListener(videoClickListener);


                            container.addView(child, param);

                        }
                    });

                    try {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Collapses every open answer panel in the FAQ list and resets its symptom to the normal font,
     * so opening one row closes the others.
     */
    private void hideOpenedQna() {
        ViewGroup faqGuideContainer = (ViewGroup) mFaqPage.findViewById(R.id.faq_guide_container);
        if (faqGuideContainer != null) {
            for (int idx = 0; idx < faqGuideContainer.getChildCount(); ++idx) {
                View child = faqGuideContainer.getChildAt(idx);
                if (child.findViewById(R.id.faq_qna_container).getVisibility() == View.VISIBLE) {
                    child.findViewById(R.id.faq_symptom).setSelected(false);
                    ((TextView) child.findViewById(R.id.faq_symptom)).setTypeface(getApplication().getNormalFont());
                    child.findViewById(R.id.faq_qna_container).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Same state cycle as the other loaders, for the faqs array. It also rebuilds mFaqSections as
     * the distinct categories in first-seen order; for example, categories A, B, A give [A, B].
     */
    private void loadFaqContent(final ViewGroup container) {

        Trace.d("mFaqState:" + mFaqState);

        if (mFaqState == CONTENT_NONE) {
            mFaqState = CONTENT_LOADING;

            try {
                HttpURLConnection conn = Http.getHttpConnection("http://content-server.example:3008/api/meta/faqs.json");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Connection", "close");
                Http.get(conn, new HttpCallback() {
                    @Override
                    public void onResult(int responseCode, String result) {

                        if (Http.isOkResponse(responseCode) && result != null) {
                            AppDataFrame.FaqItem item;
                            JSONObject obj = null;
                            JSONArray array;
                            boolean loadComplete = false;
                            try {
                                obj = new JSONObject(result);

                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        container.removeAllViews();
                                    }
                                });

                                if (obj.has("faqs") && !obj.isNull("faqs")) {

                                    try {
                                        array = obj.getJSONArray("faqs");

                                        if (array.length() > 0) {
                                            int index;
                                            mFaqList.clear();
                                            // Both lists are cleared together, so the dialog's
                                            // categories match the list being parsed.
                                            mFaqSections.clear();

                                            for (index = 0; index < array.length(); ++index) {
                                                item = AppDataFrame.FaqItem.from((array.getJSONObject(index)));
                                                if (item != null) {
                                                    mFaqList.add(item);
                                                    // contains compares with equals, so a repeated
                                                    // category name is added only once.
                                                    if (!mFaqSections.contains(item.getCategory())) {
                                                        mFaqSections.add(item.getCategory());
                                                    }
                                                }
                                            }

                                            mFaqState = CONTENT_LOADED;

                                            post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    contentLoaded();
                                                }
                                            });

                                            loadComplete = true;

                                            buildFaqListViews(container);

                                        }

                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (loadComplete) {
                                return;
                            }

                            mFaqState = CONTENT_NONE;
                        }
                        // An error status, bad JSON or an empty list ends as a failed request.
                        onFailed();
                    }

                    @Override
                    public void onFailed() {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                mFaqState = CONTENT_NONE;
                                showContentErrorMessage();
                            }
                        });
                    }

                });


            }
            catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Builds collapsed FAQ rows, each holding its QnA blocks. A shared listener toggles a row's
     * answers and keeps at most one row open. Like the other builders, it sleeps 50 ms after each
     * post.
     */
    private void buildFaqListViews(final ViewGroup container) {

        Trace.d();

        if (container != null && mFaqList.size() > 0) {
            ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int index = 0;

            final View.OnClickListener faqClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    LinearLayout qnAContainer = (LinearLayout) view.findViewById(R.id.faq_qna_container);

                    // Tapping an open row closes it. Tapping a closed row first closes any other
                    // open row, then opens this one in the medium font.
                    if (qnAContainer.getVisibility() == View.VISIBLE) {
                        view.findViewById(R.id.faq_symptom).setSelected(false);
                        ((TextView) view.findViewById(R.id.faq_symptom)).setTypeface(getApplication().getNormalFont());
                        qnAContainer.setVisibility(View.GONE);
                    }
                    else {

                        hideOpenedQna();

                        view.findViewById(R.id.faq_symptom).setSelected(true);
                        ((TextView) view.findViewById(R.id.faq_symptom)).setTypeface(getApplication().getMediumFont());

                        qnAContainer.setVisibility(View.VISIBLE);
                    }

                }
            };



            Trace.d("mFaqList.size():"+mFaqList.size());

            for (index = 0; index < mFaqList.size(); ++ index) {
                final AppDataFrame.FaqItem item = mFaqList.get(index);
                // Row ids count up from 0x909090; for example, the third item (index 2) gets
                // 0x909092.
                final int viewId = 0x909090 + index;
                final int addIndex = index;

                post(new Runnable() {
                    @Override
                    public void run() {


                        View faqItem = mInflater.inflate(R.layout.air_cleaner_info_faq_item, null);
                        ((TextView) faqItem.findViewById(R.id.faq_symptom)).setText(item.getSymptom());
                        LinearLayout qnaContainer = (LinearLayout) faqItem.findViewById(R.id.faq_qna_container);

                        Trace.d("buildFaqListViews() " + addIndex + " add - " + item.getSymptom());
                        // Items with no QnAs keep an empty answer container.
                        if (item.getQnas() != null && item.getQnas().size() > 0) {
                            View qnaItem = null;
                            View answerItem = null;
                            LinearLayout answerContainer;
                            for (AppDataFrame.FaqItem.QnA qna : item.getQnas()) {
                                qnaItem = mInflater.inflate(R.layout.air_cleaner_info_faq_question, null);
                                ((TextView) qnaItem.findViewById(R.id.faq_question)).setText(qna.getQuestion());

                                if (qna.getAnswers() != null && qna.getAnswers().size() > 0) {
                                    answerContainer = (LinearLayout) qnaItem.findViewById(R.id.faq_answer_container);
                                    for (String str : qna.getAnswers()) {
                                        answerItem = mInflater.inflate(R.layout.air_cleaner_info_faq_answer, null);
                                        ((TextView) answerItem.findViewById(R.id.faq_answer)).setText("- " + str);
                                        answerContainer.addView(answerItem, param);
                                    }
                                }

                                // Shows the top spacer on every question after the first, so there
                                // is no gap above the first question.
                                if (qnaContainer.getChildCount() > 0) {
                                    qnaItem.findViewById(R.id.faq_question_top_space).setVisibility(View.VISIBLE);
                                }

                                qnaContainer.addView(qnaItem, param);
                            }
                        }


                        // updateFaqList filters by category by reading this FaqItem tag.
                        faqItem.setTag(item);
                        faqItem.setId(viewId);
                        faqItem.setOnClickListener(faqClickListener);

                        // Rows are added unfiltered. A section chosen earlier takes effect on the
                        // next getFaqContent call or dialog selection.
                        container.addView(faqItem, param);

                    }
                });

                try {
                    Thread.sleep(50);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
