/*
 * Startup screen: it inflates the loading layout and, once attached, after one second switches to
 * home if the activity has air cleaners, else to the registration menu.
 */
package kr.alrazo.app.airpurifier.view;

import android.view.View;

import kr.alrazo.app.airpurifier.AppActivity;
import kr.alrazo.app.airpurifier.R;

public class LoadingHolder extends ViewHolder {
	
	public LoadingHolder(AppActivity activity, Object data) {
		super(activity, HolderId.LOADING, data);
	}
	
	@Override
	protected View createView() {
		return mInflater.inflate(R.layout.holder_loading, null);
	}
	
	
	@Override
	public void onViewAttached(View view) {
		
		// Show the loading screen briefly, then go home or to registration
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Checked inside the delayed task, so the choice reflects the activity's state
				// when the task runs.
				if(mActivity.hasAirCleaners()) {
					changeViewHolder(HolderId.HOME, null);
				} else {
					changeViewHolder(HolderId.REGISTER_MENU, null);
				}
			}
		}, 1000L);
	}
}
