/*
 * Shows the app's installed version next to a store-version status area, and lets the user open
 * the store page or move to the license screen. Clicks from the action bar, version and license
 * views all go through one shared listener. onViewAttached reads the current version from the
 * activity, clears the three status flags and calls updateMarketVersion, which picks one of four
 * layouts from those flags. The flags and marketVersion are instance state shared by the listener
 * and updateMarketVersion, so the screen reflects a flag change only once updateMarketVersion runs
 * again. A license dialog can also be built on demand from raw text resources through the inner
 * LicenseItemHolder.
 */
package kr.alrazo.app.airpurifier.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenledex.lib.util.Trace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import kr.alrazo.app.airpurifier.AppActivity;
import kr.alrazo.app.airpurifier.AppDialog;
import kr.alrazo.app.airpurifier.R;

public class MenuAppInfoHolder extends ViewHolder {
    /**
     * One listener serves all five clickable views wired in createView and dispatches on view id;
     * an id not listed has no effect.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.actionbar_back_button:
                    mActivity.backHolderHistory();
                    break;
                case R.id.menu_app_info_version_check_button:
                    openAppMarket();
                    break;
                // Recheck puts the flags into the checking state (checking set, failed and checked
                // cleared) before opening the store; the visible layout changes only when
                // updateMarketVersion next runs.
                case R.id.menu_app_info_version_recheck:
                    versionChecking = true;
                    versionCheckFailed = false;
                    versionChecked = false;
                    openAppMarket();
                    break;
                case R.id.menu_app_info_update_button:
                    openAppMarket();
                    break;
                case R.id.menu_app_info_license:
                    changeViewHolder(HolderId.MENU_APP_LICENSE_INFO, null);
                    break;
            }
        }
    };

    /**
     * Store version string; updateMarketVersion compares it only when versionChecked is also true,
     * and a null value makes it skip the comparison branch.
     */
    private String marketVersion = null;
    private String currentVersion = null;

    /**
     * Status flags read by updateMarketVersion in priority order: checked with a market version
     * first, then failed, then checking, otherwise idle. More than one can be true at once, and
     * the first match wins.
     */
    private boolean versionChecking = false;
    private boolean versionChecked = false;
    private boolean versionCheckFailed = false;

    /**
     * Non-null only while a dialog built by showLicenseInformation is alive; its dismiss listener
     * resets it to null.
     */
    private AppDialog mLicenseDialog;
    /**
     * Loaded once per created view and restarted on the recheck view while a check is in progress.
     */
    private Animation mLoadingAnimation;

    public MenuAppInfoHolder(AppActivity activity, Object data) {
        super(activity, HolderId.MENU_APP_INFO, data);
    }

    @Override
    protected View createView() {
        // Inflating with a null parent means the root's XML layout attributes are not turned into
        // layout params here.
        View view = mInflater.inflate(R.layout.holder_menu_app_info, null);
        view.findViewById(R.id.actionbar_back_button).setOnClickListener(mClickListener);
        view.findViewById(R.id.menu_app_info_version_check_button).setOnClickListener(mClickListener);
        view.findViewById(R.id.menu_app_info_version_recheck).setOnClickListener(mClickListener);
        view.findViewById(R.id.menu_app_info_update_button).setOnClickListener(mClickListener);
        view.findViewById(R.id.menu_app_info_license).setOnClickListener(mClickListener);

        mLoadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);

        return view;
    }

    @Override
    public void onViewAttached(View view) {
        // Each attach starts from the idle state, so the updateMarketVersion call below shows the
        // check button rather than a stale result from an earlier visit.
        versionChecked = false;
        versionCheckFailed = false;
        versionChecking = false;
        // Re-read on every attach; this is the other operand of the comparison in
        // updateMarketVersion.
        currentVersion = mActivity.getAppVersion();
        ((TextView)mHolderView.findViewById(R.id.menu_app_info_current_version)).setText(currentVersion);
        updateMarketVersion();
    }

    @Override
    public boolean onBackPressed() {
        // Returns true to mark the press as consumed after stepping back in the holder history.
        mActivity.backHolderHistory();
        return true;
    }

    /**
     * Every branch sets the same four views (the check button, the update container, the
     * up-to-date label and the check-state container), so the screen always ends in one consistent
     * layout. Outside the new-version case the update container is INVISIBLE rather than GONE, so
     * it keeps its space and the layout does not shift.
     */
    public void updateMarketVersion() {
        Trace.d("versionChecking:" + versionChecking + ", versionChecked:" + versionChecked + ", versionCheckFailed:" + versionCheckFailed
                + ", marketVersion:" + marketVersion + ", currentVersion:" + currentVersion);
        if(versionChecked && marketVersion != null) {
            // String comparison is character by character, not numeric: "1.2.0" against "1.1.5"
            // first differs at the third character, where '2' > '1', so the result is positive and
            // the update container is shown. Equal strings give zero and fall to the up-to-date
            // layout.
            boolean isNewVersion = (marketVersion.compareTo(currentVersion) > 0);

            // Clearing the animation stops any rotation left over from the checking state.
            mHolderView.findViewById(R.id.menu_app_info_version_recheck).setAnimation(null);

            if (isNewVersion) {
                ((TextView) mHolderView.findViewById(R.id.menu_app_info_new_version)).setText(marketVersion);
                mHolderView.findViewById(R.id.menu_app_info_version_check_button).setVisibility(View.GONE);
                mHolderView.findViewById(R.id.menu_app_info_update_container).setVisibility(View.VISIBLE);
                mHolderView.findViewById(R.id.menu_app_info_version_is_newest).setVisibility(View.GONE);
                mHolderView.findViewById(R.id.menu_app_info_update_check_state_container).setVisibility(View.GONE);
            } else {
                mHolderView.findViewById(R.id.menu_app_info_version_check_button).setVisibility(View.GONE);
                mHolderView.findViewById(R.id.menu_app_info_update_container).setVisibility(View.INVISIBLE);
                mHolderView.findViewById(R.id.menu_app_info_version_is_newest).setVisibility(View.VISIBLE);
                mHolderView.findViewById(R.id.menu_app_info_update_check_state_container).setVisibility(View.GONE);
            }
        } else if(versionCheckFailed) {
            mHolderView.findViewById(R.id.menu_app_info_version_recheck).setAnimation(null);
            ((TextView)mHolderView.findViewById(R.id.menu_app_info_version_check_message)).setText(R.string.message_app_version_checking_failed);

            mHolderView.findViewById(R.id.menu_app_info_version_check_button).setVisibility(View.GONE);
            mHolderView.findViewById(R.id.menu_app_info_update_container).setVisibility(View.INVISIBLE);
            mHolderView.findViewById(R.id.menu_app_info_version_is_newest).setVisibility(View.GONE);
            mHolderView.findViewById(R.id.menu_app_info_update_check_state_container).setVisibility(View.VISIBLE);
        } else if(versionChecking) {
            // Resetting first makes the rotation start from its beginning even if the same
            // Animation object has run before.
            mLoadingAnimation.reset();
            mHolderView.findViewById(R.id.menu_app_info_version_recheck).startAnimation(mLoadingAnimation);
            ((TextView)mHolderView.findViewById(R.id.menu_app_info_version_check_message)).setText(R.string.message_app_version_checking);

            mHolderView.findViewById(R.id.menu_app_info_version_check_button).setVisibility(View.GONE);
            mHolderView.findViewById(R.id.menu_app_info_update_container).setVisibility(View.INVISIBLE);
            mHolderView.findViewById(R.id.menu_app_info_version_is_newest).setVisibility(View.GONE);
            mHolderView.findViewById(R.id.menu_app_info_update_check_state_container).setVisibility(View.VISIBLE);
        } else {
            // Idle state: only the manual check button is shown.
            mHolderView.findViewById(R.id.menu_app_info_version_recheck).setAnimation(null);

            mHolderView.findViewById(R.id.menu_app_info_version_check_button).setVisibility(View.VISIBLE);
            mHolderView.findViewById(R.id.menu_app_info_update_container).setVisibility(View.INVISIBLE);
            mHolderView.findViewById(R.id.menu_app_info_version_is_newest).setVisibility(View.GONE);
            mHolderView.findViewById(R.id.menu_app_info_update_check_state_container).setVisibility(View.GONE);
        }
    }

    public void openAppMarket() {
        String pkg = getContext().getPackageName();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + pkg));
        startActivity(intent);
    }

    /**
     * Builds and shows the dialog only when none is alive, so a second call while it is shown does
     * nothing. Each item reads its whole raw text file on this thread while the dialog is built.
     * Dismissal clears mLicenseDialog, so the next call builds a fresh dialog.
     */
    public void showLicenseInformation() {
        if(mLicenseDialog == null) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            mLicenseDialog = new AppDialog(getContext());
            mLicenseDialog.setContentView(LayoutInflater.from(getContext()).inflate(R.layout.license_dialog, null), layoutParams);

            mLicenseDialog.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLicenseDialog.dismiss();
                }
            });
            // Items appear in the container in the order of the constructor calls below.
            LinearLayout licenseContainer = (LinearLayout)mLicenseDialog.findViewById(R.id.license_container);

            LicenseItemHolder license1 = new LicenseItemHolder(getString(R.string.license_paho_name),R.raw.license_paho, "http://www.eclipse.org/paho/");
            licenseContainer.addView(license1.getView(), layoutParams);

            LicenseItemHolder license3 = new LicenseItemHolder(getString(R.string.license_mpandroid_chart_name),R.raw.license_mpapandroidchart, "https://github.com/PhilJay/MPAndroidChart");
            licenseContainer.addView(license3.getView(), layoutParams);

            LicenseItemHolder license4 = new LicenseItemHolder(getString(R.string.license_typekit_name),R.raw.license_typekit, "https://github.com/tsengvn/typekit");
            licenseContainer.addView(license4.getView(), layoutParams);

            LicenseItemHolder license5 = new LicenseItemHolder(getString(R.string.license_jsoup_name),R.raw.license_jsoup, "https://jsoup.org/");
            licenseContainer.addView(license5.getView(), layoutParams);

            // Both a back press and an outside touch dismiss the dialog, and either one runs the
            // dismiss listener below.
            mLicenseDialog.setCancelable(true);
            mLicenseDialog.setCanceledOnTouchOutside(true);
            mLicenseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mLicenseDialog = null;
                }
            });
            mLicenseDialog.show();
        }
    }

    /**
     * One expandable license entry: the constructor reads the text, then inflates and wires the
     * view that getView returns. The body starts hidden and is toggled by the show and hide views.
     */
    private class LicenseItemHolder {
        String licenseContent;
        String name;
        String homePage;
        View itemView;

        /**
         * Field initialisers, clickListener included, run before this body, so createView
         * registers a non-null listener.
         */
        public LicenseItemHolder(String name, int contentRawResource, String homePage) {
            this.name = name;
            this.homePage = homePage;
            licenseContent = readText(contentRawResource);
            createView();
        }

        /**
         * Reads a raw resource line by line and joins the lines with '\n', so every line, the last
         * one included, ends with one newline; a file whose only line is "ab" yields "ab\n". Bytes
         * are decoded with the platform default charset. The try-with-resources closes the reader,
         * and through it the stream, on both paths; an IOException returns null, which then
         * becomes the content text.
         */
        public String readText(int resource) {
            InputStream inputStream = getContext().getResources().openRawResource(resource);
            InputStreamReader inputreader = new InputStreamReader(inputStream);
            BufferedReader bufferedreader = new BufferedReader(inputreader);
            String line;
            StringBuilder text = new StringBuilder();
            try (bufferedreader) {
                while (( line = bufferedreader.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
            } catch (IOException e) {
                return null;
            }
            return text.toString();
        }

        private void createView() {
            itemView = mInflater.inflate(R.layout.license_item, null);

            ((TextView)itemView.findViewById(R.id.license_name)).setText(name);
            ((TextView)itemView.findViewById(R.id.license_content)).setText(licenseContent);
            // Entries start collapsed, showing only the name and the toggle views.
            itemView.findViewById(R.id.license_body).setVisibility(View.GONE);

            itemView.findViewById(R.id.license_homepage).setOnClickListener(clickListener);
            itemView.findViewById(R.id.license_show).setOnClickListener(clickListener);
            itemView.findViewById(R.id.license_hide).setOnClickListener(clickListener);
        }

        public View getView() {
            return itemView;
        }

        /**
         * Shared by the item's homepage, show and hide views: show and hide set the body
         * visibility directly, homepage opens homePage in a viewing app, and the name case flips
         * the current visibility.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.license_show:
                        itemView.findViewById(R.id.license_body).setVisibility(View.VISIBLE);
                        break;
                    case R.id.license_hide:
                        itemView.findViewById(R.id.license_body).setVisibility(View.GONE);
                        break;
                    case R.id.license_homepage:
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(homePage));
                        startActivity(intent);
                        break;
                    case R.id.license_name:
                        if(itemView.findViewById(R.id.license_body).getVisibility() == View.VISIBLE) {
                            itemView.findViewById(R.id.license_body).setVisibility(View.GONE);
                        } else {
                            itemView.findViewById(R.id.license_body).setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        };
    }
}
