/*
 * Shows the main menu and routes each entry: help, air cleaner info and app info switch to their
 * holders, while shop and intro open fixed web pages in a viewing app. The back button and a back
 * press both return to the previous holder in the activity's history.
 */
package kr.alrazo.app.airpurifier.view;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import kr.alrazo.app.airpurifier.AppActivity;
import kr.alrazo.app.airpurifier.R;

public class MenuHolder extends ViewHolder {
    /**
     * All six views wired in createView share this listener, which dispatches on view id.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.actionbar_back_button:
                    mActivity.backHolderHistory();
                    break;
                case R.id.menu_help:
                    changeViewHolder(HolderId.MENU_HELP, null);
                    break;
                case R.id.menu_air_cleaner_info:
                    changeViewHolder(HolderId.MENU_AIR_CLEANER_INFO, null);
                    break;
                case R.id.menu_app_info:
                    changeViewHolder(HolderId.MENU_APP_INFO, null);
                    break;
                case R.id.menu_shop:
                    openAlrazoShop();
                    break;
                case R.id.menu_alrazo_intro:
                    openAlrazoIntro();
                    break;
            }
        }
    };


    public MenuHolder(AppActivity activity, Object data) {
        super(activity, HolderId.MENU, data);
    }

    @Override
    protected View createView() {
        View view = mInflater.inflate(R.layout.holder_menu, null);
        view.findViewById(R.id.actionbar_back_button).setOnClickListener(mClickListener);
        view.findViewById(R.id.menu_air_cleaner_info).setOnClickListener(mClickListener);
        view.findViewById(R.id.menu_help).setOnClickListener(mClickListener);
        view.findViewById(R.id.menu_app_info).setOnClickListener(mClickListener);
        view.findViewById(R.id.menu_shop).setOnClickListener(mClickListener);
        view.findViewById(R.id.menu_alrazo_intro).setOnClickListener(mClickListener);
        return view;
    }


    /**
     * Returning true reports the back press as handled after navigating back.
     */
    @Override
    public boolean onBackPressed() {
        mActivity.backHolderHistory();
        return true;
    }

    @Override
    public void onViewAttached(View view) {
    }

    /**
     * Hands the fixed shop address to whichever app handles ACTION_VIEW for http links.
     */
    public void openAlrazoShop() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.vendor.example/kr/m/shop"));
        startActivity(intent);
    }

    /**
     * Works like openAlrazoShop, but with the intro page address.
     */
    public void openAlrazoIntro() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.vendor.example/kr/m"));
        startActivity(intent);
    }
}
