/*
 * Shows a screen of license entries, each of which expands to show its full text from a raw
 * resource. createView inflates the layout and keeps a reference to the entry container. Each
 * attach calls updateLicense, which empties that container and refills it, so repeated visits
 * never stack duplicate entries. The inner LicenseItemHolder reads its text when it is constructed
 * and handles its own expand and collapse.
 */
package kr.alrazo.app.airpurifier.view;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import kr.alrazo.app.airpurifier.AppActivity;
import kr.alrazo.app.airpurifier.R;

public class MenuAppLicenseInfoHolder extends ViewHolder {
    /**
     * Only the back button is wired to this listener; it returns to the previous holder in the
     * activity's history.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.actionbar_back_button:
                    mActivity.backHolderHistory();
                    break;
            }
        }
    };
    /**
     * Set in createView; updateLicense does nothing while it is still null.
     */
    private LinearLayout mContainer;

    public MenuAppLicenseInfoHolder(AppActivity activity, Object data) {
        super(activity, HolderId.MENU_APP_LICENSE_INFO, data);
    }

    @Override
    protected View createView() {
        View view = mInflater.inflate(R.layout.holder_menu_app_license_info, null);
        view.findViewById(R.id.actionbar_back_button).setOnClickListener(mClickListener);
        mContainer = (LinearLayout)view.findViewById(R.id.menu_app_license_info_container);

        return view;
    }

    @Override
    public void onViewAttached(View view) {
        updateLicense();
    }

    @Override
    public boolean onBackPressed() {
        mActivity.backHolderHistory();
        return true;
    }

    /**
     * Rebuilds the list from scratch: removeAllViews runs first, then one entry is added per
     * constructor call, in display order. Each call re-reads every raw file, so that cost repeats
     * on every attach.
     */
    public void updateLicense() {
        if(mContainer != null) {
            // One params object is shared by both addView calls, so each entry fills the
            // container's width and takes its content's height.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            mContainer.removeAllViews();

            LicenseItemHolder license1 = new LicenseItemHolder(getString(R.string.license_paho_name),R.raw.license_paho, "http://www.eclipse.org/paho/");
            mContainer.addView(license1.getView(), layoutParams);

            LicenseItemHolder license2 = new LicenseItemHolder(getString(R.string.license_typekit_name),R.raw.license_typekit, "https://github.com/tsengvn/typekit");
            mContainer.addView(license2.getView(), layoutParams);
        }
    }

    private class LicenseItemHolder {
        String licenseContent;
        String name;
        String homePage;
        View itemView;

        /**
         * clickListener's field initialiser has already run when this body executes, so createView
         * attaches a non-null listener.
         */
        public LicenseItemHolder(String name, int contentRawResource, String homePage) {
            this.name = name;
            this.homePage = homePage;
            licenseContent = readTextByRawResource(contentRawResource);
            createView();
        }

        /**
         * Returns the resource's lines, each followed by '\n'; for example, lines "x" and "y" give
         * "x\ny\n". An IOException returns null instead. The try-with-resources closes the reader,
         * which also closes the underlying stream.
         */
        public String readTextByRawResource(int resource) {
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
            // Entries start collapsed; the show and hide views change the body's visibility.
            itemView.findViewById(R.id.license_body).setVisibility(View.GONE);

            itemView.findViewById(R.id.license_homepage).setOnClickListener(clickListener);
            itemView.findViewById(R.id.license_show).setOnClickListener(clickListener);
            itemView.findViewById(R.id.license_hide).setOnClickListener(clickListener);
        }

        public View getView() {
            return itemView;
        }

        /**
         * Dispatches by view id: show and hide set the body state, homepage opens the stored
         * address, and the name case toggles the body between visible and gone.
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
