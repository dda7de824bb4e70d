/*
 * Shows and edits the settings of one air cleaner: its name, filter performance gauge, share code
 * and firmware version, with actions to rename, share the code, change network, update firmware
 * and delete the device. Building the view starts a latest-firmware request, and the version,
 * device-state and device-error callbacks pass their view work to post(). A firmware update runs
 * in steps: a confirm dialog sends the update request and opens a non-cancelable updating dialog,
 * which stays up until a state report from the same device or an update-failure error closes it.
 * Each dialog field is reset to null by its dismiss listener, so at most one instance of each is
 * open.
 */
package kr.alrazo.app.airpurifier.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenledex.lib.management.Version;
import com.zenledex.lib.util.Trace;

import kr.alrazo.app.airpurifier.AirCleaner;
import kr.alrazo.app.airpurifier.AppActivity;
import kr.alrazo.app.airpurifier.AppAlertDialog;
import kr.alrazo.app.airpurifier.AppDataFrame;
import kr.alrazo.app.airpurifier.AppDialog;
import kr.alrazo.app.airpurifier.R;
import kr.alrazo.app.airpurifier.chart.BarGauge;
import kr.alrazo.app.airpurifier.storage.AppStorage;

public class SettingsHolder extends ViewHolder {

	/**
	 * Shared storage, used here to persist renames and deletions.
	 */
	private AppStorage 			storage = AppStorage.getInstance();
	/**
	 * Stays null when the constructor argument is not an AirCleaner; onViewAttached then leaves
	 * this screen at once.
	 */
	private AirCleaner			mAirCleaner;
	private BarGauge			gauge;

	/**
	 * Each dialog field is non-null only while that dialog is showing; the dismiss listeners set
	 * by this class clear it again.
	 */
	private AppDialog 			mNameChangeDialog;
	AppDialog 					updateConfirmDialog;
	AppAlertDialog 				deletionConfirmDialog;
	
	/**
	 * Non-null only while a firmware update is in progress; the device-state and device-error
	 * callbacks check it to decide whether the update has ended.
	 */
	private AppDialog 			mUpdatingDialog;

	public SettingsHolder(AppActivity activity, Object object) {
		super(activity, HolderId.SETTINGS, object);

		// instanceof is already false for null, so a null argument also takes the else branch.
		if (object != null && object instanceof AirCleaner) {
			this.mAirCleaner = (AirCleaner) object;
		}
		else {
			this.mAirCleaner = null;
		}
	}
	
	@Override
	protected View createView() {
		View rootView = mInflater.inflate(R.layout.holder_settings, null);

		rootView.findViewById(R.id.actionbar_back_button).setOnClickListener(mClickListener);
		rootView.findViewById(R.id.settings_change_name).setOnClickListener(mClickListener);
		rootView.findViewById(R.id.settings_share_code_copy).setOnClickListener(mClickListener);
		rootView.findViewById(R.id.settings_change_ap).setOnClickListener(mClickListener);
		rootView.findViewById(R.id.settings_firmware_update).setOnClickListener(mClickListener);
		rootView.findViewById(R.id.settings_deletion).setOnClickListener(mClickListener);
		
		gauge = (BarGauge) rootView.findViewById(R.id.settings_gauge);
		
		// The latest-version request is sent when the view is built, so the version answer can
		// arrive before the labels are filled in onViewAttached.
		checkLatestVersion();

		return rootView;
	}

	@Override
	public void onViewAttached(View view) {
		Resources resources = getContext().getResources();
		if (this.mAirCleaner == null) {
			mActivity.backHolderHistory();
			return;
		}
		// 기본 정보 업데이트
		((TextView) mHolderView.findViewById(R.id.settings_name)).setText(mAirCleaner.getDeviceName());
		
		// 필터 성능(Gauge)
		int percent = mAirCleaner.getFilterPerformancePercent();
		// The gauge runs from 0 to 100, the same scale as the filter percent, with five index
		// marks.
		gauge.setIndexCount(5);
		gauge.setIndexerFont(getApplication().getMediumFont());
		gauge.setIndexerTextSize(resources.getDimensionPixelSize(R.dimen.settings_filter_gauge_indexer_text_size));
		gauge.setBound(0, 100);
		// Without a remote connection the gauge value is left unset and the label shows no
		// information, so a stale percent is never displayed.
		if (mAirCleaner.isRemoteConnected()) {
			gauge.setGaugeValue(percent);
			((TextView) mHolderView.findViewById(R.id.settings_filter_performance)).setText(percent + "%");
		}
		else {
			((TextView) mHolderView.findViewById(R.id.settings_filter_performance)).setText(getString(R.string.label_no_information));
		}
		
		// 공유 코드 정보 업데이트
		((TextView) mHolderView.findViewById(R.id.settings_share_code)).setText(mAirCleaner.getDeviceShareCode());
		// Fills the version label and the update button from the values the device holds now.
		updateVersionInformation();
	}

	/**
	 * Sends the request only when a product model is known and no check is already marked as
	 * running, so repeated calls do not send duplicate requests while the flag stays set.
	 */
	private void checkLatestVersion() {
		Trace.d();

		if (mAirCleaner != null && !mAirCleaner.isVersionChecking() && mAirCleaner.getProductModel() != null) {
			mAirCleaner.setVersionChecking(true);
			getHttpOperator().sendFirmwareVersionOfLatestRequest(mAirCleaner.getProductModel(), mAirCleaner.getDeviceMacAddress()); // to check the latest version.
		}
	}

	/**
	 * For example, a firmware version of 0 or below, or no remote connection, shows no
	 * information; a version of 12 shows the version mark followed by 12.
	 */
	public void updateVersionInformation() {
		// 펌웨어 버전 표시
		if (!mAirCleaner.isRemoteConnected() || mAirCleaner.getFirmwareVersion() <= 0) {
			((TextView) mHolderView.findViewById(R.id.settings_firmware_version)).setText(getString(R.string.label_no_information));
		}
		else {
			((TextView) mHolderView.findViewById(R.id.settings_firmware_version)).setText(getString(R.string.label_version_mark) + mAirCleaner.getFirmwareVersion());
		}

		// The update button is shown only when the device reports that an update is available,
		// which is also the first condition checked in the click handler.
		if (mAirCleaner.isAvailableFirmwareUpdate()) {
			mHolderView.findViewById(R.id.settings_firmware_update).setVisibility(View.VISIBLE);
		}
		else {
			mHolderView.findViewById(R.id.settings_firmware_update).setVisibility(View.GONE);
		}
	}

	@Override
	public void onFirmwareVersionOfLatest(int resultCode, String productModel, String macAddress, Version version) { 
		// The base class handles the result first, and the label refresh is then posted so it runs
		// after that handling.
		super.onFirmwareVersionOfLatest(resultCode, productModel, macAddress, version);
		post(new Runnable() { 
			@Override
			public void run() {
				updateVersionInformation();
			}
		});
	}
	@Override
	public void onDeviceState(String macAddress, final AppDataFrame.DeviceState deviceState) {
		super.onDeviceState(macAddress, deviceState);
		
		Trace.d("mUpdatingDialog:" + mUpdatingDialog + ", deviceMacAddress:" + macAddress + ", deviceState:" + deviceState);
		// Only reacts while the updating dialog is open and the report comes from this device; any
		// such report ends the wait, whatever its contents.
		if (mAirCleaner.equalMacAddress(macAddress) && mUpdatingDialog != null) {
			post(new Runnable() {
				@Override 
				public void run() { 
					// 펌웨어 업데이트 처리
					Trace.d("released version:" + mAirCleaner.getReleasedLastVersion().getVersionCode());
					mUpdatingDialog.dismiss(); // 업데이팅 창 닫기
					// Starts a fresh version check, so the availability of a newer update is asked
					// for again.
					checkLatestVersion(); 
					// Success means the reported firmware equals the released version code. For
					// example, released 12 and reported 12 counts as completed; reported 11, or a
					// null state, counts as failed.
					if (deviceState != null && deviceState.getFirmwareVersion() == mAirCleaner.getReleasedLastVersion().getVersionCode()) {
						showToast(R.string.message_updating_completed);
						updateVersionInformation();
					}
					else {
						showToast(R.string.message_updating_failed);
					}
				}
			});
		}
	};

	@Override
	public void onDeviceError(String macAddress, int errorCode) {
		Trace.d("error:" + errorCode);
		super.onDeviceError(macAddress, errorCode);

		// All other error codes are left to the base class.
		if (errorCode == AppDataFrame.DeviceError.ERR_FIRMWARE_UPDATE_FAIL) {
			post(new Runnable() { 
				@Override
				public void run() {
					if (mUpdatingDialog != null) {
						mUpdatingDialog.dismiss();
					}
					showToast(R.string.message_updating_failed);
					// Asks the device for its current state after the failure; the null check
					// covers the case where no remote controller is available.
					if (getRemoteController() != null) {
						getRemoteController().sendGetStateRequest(mAirCleaner);
					}
					checkLatestVersion();
				}
			});			
		}
	}

	@Override
	public boolean onBackPressed() {
		mActivity.backHolderHistory();
		return true;
	}
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.actionbar_back_button:
					mActivity.backHolderHistory();
					break;

				case R.id.settings_change_ap:
					changeViewHolder(HolderId.SETTINGS_CHANGE_NETWORK, mAirCleaner);
					break;

				case R.id.settings_share_code_copy:
					startShareIntent(mAirCleaner.getDeviceShareCode());
					break;

				case R.id.settings_change_name:
					showNameInputDialog();
					break;

				case R.id.settings_firmware_update:
					// A tap does nothing when no update is available or when a confirm dialog is
					// already open.
					if (mAirCleaner.isAvailableFirmwareUpdate() && updateConfirmDialog == null) {
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						updateConfirmDialog = new AppDialog(getContext());
						updateConfirmDialog.setContentView(mInflater.inflate(R.layout.settings_firmware_update_confirm_dialog, null), params);
						
						String text = String.format(getString(R.string.format_new_version), mAirCleaner.getReleasedLastVersion().getVersionCode());
						((TextView) updateConfirmDialog.findViewById(R.id.firmware_new_version)).setText(text);
						updateConfirmDialog.findViewById(R.id.firmware_update).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) { 
								// Order matters: the confirm dialog closes, the update is
								// requested from the released firmware location, and the blocking
								// updating dialog then waits for the outcome.
								updateConfirmDialog.dismiss();
								getRemoteController().sendFirmwareUpdateRequest(mAirCleaner, mAirCleaner.getReleasedLastVersion().getFirmwareLocation());
								showFirmwareUpdatingDialog();
							}
						});
						updateConfirmDialog.findViewById(R.id.firmware_cancel).setOnClickListener(new View.OnClickListener() { 
							public void onClick(View v) { updateConfirmDialog.dismiss(); }
						});
						updateConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							// Clearing the field lets the next tap build a new confirm dialog.
							public void onDismiss(DialogInterface dialog) { updateConfirmDialog = null; }
						});
						updateConfirmDialog.setCanceledOnTouchOutside(true);
						updateConfirmDialog.setCancelable(true);
						updateConfirmDialog.show();
	
					}
					break;
					
				case R.id.settings_deletion:
					if (deletionConfirmDialog == null) {
						deletionConfirmDialog = new AppAlertDialog(getContext());
						String message = String.format(getString(R.string.format_air_cleaner_deletion_confirm), mAirCleaner.getDeviceName());
						deletionConfirmDialog.setTitle(R.string.menu_settings_deletion);
						deletionConfirmDialog.setMessage(message);
						deletionConfirmDialog.setPositiveButton(R.string.label_delete, new View.OnClickListener() {
							public void onClick(View v) { 
								// Deletion steps: release the device object, clear the
								// last-controlled MAC address, remove it from storage, reload the
								// device list, then leave this screen.
								mAirCleaner.onDestroy();
								storage.setLastControlledAirCleanerMacAddress(null);
								storage.deleteAirCleaner(mAirCleaner); 
								mActivity.reloadAirCleaners();
								mActivity.backHolderHistory();
							}
						});
						deletionConfirmDialog.setNegativeButton(R.string.label_cancel, null);
						deletionConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) { deletionConfirmDialog = null; }
						});
						deletionConfirmDialog.setCanceledOnTouchOutside(true);
						deletionConfirmDialog.setCancelable(true);
						deletionConfirmDialog.show();
					}
					break;
			}
		}
	};
	
	@Override
	public void onDestroy() {
		// The updating dialog cannot be cancelled by the user, so it is closed here when the
		// screen is destroyed.
		if (mUpdatingDialog != null) {
			mUpdatingDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Opens only when no name dialog is already showing, prefills the current name fully selected,
	 * and raises the soft keyboard.
	 */
	public void showNameInputDialog() {
		if (mNameChangeDialog == null) {
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
			mNameChangeDialog = new AppDialog(getContext());
			mNameChangeDialog.setContentView(LayoutInflater.from(getContext()).inflate(R.layout.name_input_dialog, null), params);

			// 기기 이름 설정 
			((EditText)mNameChangeDialog.findViewById(R.id.input_name)).setText(mAirCleaner.getDeviceName());
			((EditText)mNameChangeDialog.findViewById(R.id.input_name)).selectAll();
			mNameChangeDialog.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					mNameChangeDialog.dismiss();
				}
			});

			mNameChangeDialog.findViewById(R.id.input_done).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					String deviceNick = ((EditText)mNameChangeDialog.findViewById(R.id.input_name)).getText().toString();
					// Names must have at least two characters: "A" gets a warning toast and the
					// dialog stays open, while "AB" is accepted.
					if (deviceNick == null || deviceNick.length() <= 1) {
						showToast(R.string.message_please_check_input_name);
						return;
					}
					else {
						// The new name goes to the device object, the on-screen label and storage,
						// which is keyed by MAC address, before the dialog closes.
						mAirCleaner.setDeviceName(deviceNick);
						((TextView) mHolderView.findViewById(R.id.settings_name)).setText(mAirCleaner.getDeviceName());
						AppStorage.getInstance().updateAirCleanerName(mAirCleaner.getDeviceMacAddress(), deviceNick);
						mNameChangeDialog.dismiss();
					}
				}
			});

			mNameChangeDialog.setCancelable(true);
			mNameChangeDialog.setCanceledOnTouchOutside(true);
			mNameChangeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					mNameChangeDialog = null;
				}
			});
			mNameChangeDialog.show();
			showSoftKeyboard();
		}
	}

	/**
	 * Not cancelable by back press or outside touch, so only the state and error callbacks, or
	 * onDestroy, close it.
	 */
	public void showFirmwareUpdatingDialog() {

		if (mUpdatingDialog == null) {
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
			mUpdatingDialog = new AppDialog(getContext());
			mUpdatingDialog.setContentView(LayoutInflater.from(getContext()).inflate(R.layout.updating_dialog, null), params);
			// The animation view's background must be an AnimationDrawable, or this cast fails.
			AnimationDrawable frameAnimation = (AnimationDrawable) mUpdatingDialog.findViewById(R.id.updating_animation).getBackground();
			frameAnimation.start();
			mUpdatingDialog.setCancelable(false);
			mUpdatingDialog.setCanceledOnTouchOutside(false);
			mUpdatingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					mUpdatingDialog = null;
				}
			});
			mUpdatingDialog.show();
		}
	}
	
	/**
	 * Sends the share code as plain text through a system chooser, so the user picks the receiving
	 * app.
	 */
	private void startShareIntent(String shareCode) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareCode);
		startActivity(Intent.createChooser(shareIntent, getString(R.string.label_sharecode_send_dialog_title)));
	}
}
