/*
 * Moves an existing air cleaner onto a different Wi-Fi network through its provisioning access
 * point, using four steps shown one at a time in a single container. Clicks, network callbacks and
 * HTTP callbacks all move the screen forward through setupStep. A /getid probe confirms that the
 * cleaner is reachable, /getnetworklist fills the network picker, and /provision sends the chosen
 * SSID and password. /endprovision then closes the exchange, and a device state message from the
 * broker ends the flow. mCurrentStep, mProvisionApConnected and the retry counters are shared
 * between these callbacks, and each retry chain resets its counter before it starts.
 */
package kr.alrazo.app.airpurifier.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenledex.lib.http.Http;
import com.zenledex.lib.http.HttpCallback;
import com.zenledex.lib.util.Trace;
import com.zenledex.lib.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.alrazo.app.airpurifier.AirCleaner;
import kr.alrazo.app.airpurifier.AppActivity;
import kr.alrazo.app.airpurifier.AppDataFrame;
import kr.alrazo.app.airpurifier.AppDialog;
import kr.alrazo.app.airpurifier.AppSettings;
import kr.alrazo.app.airpurifier.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsChangeNetworkHolder extends ViewHolder {
	/**
	 * Caps the attempts in each retry chain: the /getid probe, the network-list fetch and the
	 * provision request. The probe counts with mProvisionApCheckingCount and the other two with
	 * tryCount.
	 */
	private static final int RETRY_MAX = 3;
	//AP Provision Value
	public static final String PROVISION_AP_NAME = "Alrazo_Air_Purifier";

	/**
	 * Keys of the provisioning API: ssid and passwd build the /provision query, and NET names the
	 * array in the /getnetworklist reply.
	 */
	private static final String PROVISION_KEY_SSID = "ssid";
	private static final String PROVISION_KEY_PASSWD = "passwd";
	private static final String PROVISION_KEY_NET = "NET";

	/**
	 * Null when the holder's data is not an AirCleaner; the broker and device-state callbacks then
	 * do nothing.
	 */
	private AirCleaner mAirCleaner;
	/**
	 * Mirrors the use-password checkbox; when false, the password field is ignored and passwd is
	 * sent empty.
	 */
	private boolean mApPasswordRequired = true;
	/**
	 * Flipped by the show-password button and reset to false each time the input step is built.
	 */
	private boolean showPassword = false;

	/**
	 * One listener serves the back button and the buttons of every step view, dispatching by view
	 * id; ids outside the switch are ignored.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.actionbar_back_button:
					mActivity.backHolderHistory();
					break;
				// Opens the system Wi-Fi settings so the user can join the cleaner's access point.
				case R.id.register_step_connecting_wifi_setting:
					mActivity.showWifiSettings();
					break;
				case R.id.register_step_handle_cleaner_next:
					// The waiting view is shown first. If the phone is already on Wi-Fi, the probe
					// starts after 1 s; otherwise onNetworkConnected starts it once Wi-Fi comes
					// up.
					setupStep(STEP_CONNECTING_CLEANER);
					if (isWifiConnected()) {
						postDelayed(new Runnable() {
							@Override
							public void run() {
								// A fresh probe chain gets the full RETRY_MAX attempts.
								mProvisionApCheckingCount = 0;
								checkProvisionApConnection();
							}
						}, 1000);
					}
					break;
				case R.id.register_step_input_network_ap_ssid:
					showApSelectionDialog();
					break;
				case R.id.register_step_input_network_next:
					// The field is read only when a password is required; without one,
					// sendSetApRequest never uses mApPassword.
					if(mApPasswordRequired) {
						mApPassword = ((EditText)mHolderView.findViewById(R.id.register_step_input_network_ap_password)).getText().toString();
					}
					// Entering the sync step sends the provision request only if the probe or the
					// network list has marked the access point reachable.
					setupStep(STEP_STATE_SYNC);
					break;
				case R.id.register_step_input_network_use_password:
					((CheckBox)mHolderView.findViewById(R.id.register_step_input_network_use_password_checkbox)).toggle();
					// This control and the checkbox are separate views, so the click toggles the
					// checkbox and then reads its new state into the flag before the Next button
					// is re-evaluated.
					mApPasswordRequired = ((CheckBox)mHolderView.findViewById(R.id.register_step_input_network_use_password_checkbox)).isChecked();
					enableInputNetworkControl(mHolderView);
					break;
				case R.id.register_step_input_network_show_password:
					showPassword = !showPassword;
					// The text length is taken before the transformation is swapped, so
					// setSelection(length) can put the cursor back at the end of the text.
					int length = ((EditText)mHolderView.findViewById(R.id.register_step_input_network_ap_password)).getText().toString().length();
					if (showPassword) {
						mHolderView.findViewById(R.id.register_step_input_network_show_password).setBackgroundResource(R.drawable.common_password_visual_icon);
						((EditText)mHolderView.findViewById(R.id.register_step_input_network_ap_password)).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					} else {
						mHolderView.findViewById(R.id.register_step_input_network_show_password).setBackgroundResource(R.drawable.common_password_blind_icon);
						((EditText)mHolderView.findViewById(R.id.register_step_input_network_ap_password)).setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
					((EditText)mHolderView.findViewById(R.id.register_step_input_network_ap_password)).setSelection(length);
					break;
			}
		}
	};

	private static final String UTF8 = "UTF-8";
	/**
	 * Null until the user picks a network in the dialog; onViewAttached clears it.
	 */
	private String mApSsid;
	private String mApPassword;
	private WifiManager mWifiManager;
	/**
	 * Non-null only while the dialog is showing, because the dismiss listener nulls it; this also
	 * lets showApSelectionDialog build a new dialog next time.
	 */
	private AppDialog mApSelectionDialog;
	/**
	 * Set in createView; it holds exactly one step view at a time and must exist before setupStep
	 * runs.
	 */
	private RelativeLayout mContainer;
	/**
	 * Loaded once and reused for every spin of the dialog's refresh button while a list fetch is
	 * pending.
	 */
	private Animation mLoadingAnimation;
	/**
	 * Set true by any /getid result or a parsed network list, and false on a probe failure or
	 * network loss; it gates sending /provision.
	 */
	private boolean mProvisionApConnected = false;
	/**
	 * Number of /getid requests made in the current probe chain.
	 */
	private int mProvisionApCheckingCount = 0;
	/**
	 * True while a checkWifiList chain is in flight; refresh taps are ignored while it is set.
	 */
	private boolean mCheckingApList = false;
	/**
	 * Attempt counter shared by checkWifiList and sendSetApRequest; it is set to 0 before each
	 * chain and after each success.
	 */
	private int tryCount;

	//Register Step
	private final static int STEP_HANDLE_CLEANER = 1;
	/**
	 * Step numbers in flow order. onBackPressed treats any step above STEP_HANDLE_CLEANER as one
	 * that returns to the first step.
	 */
	private final static int STEP_CONNECTING_CLEANER = 2;
	private final static int STEP_INPUT_NETWORK_INFO = 3;
	private final static int STEP_STATE_SYNC = 4;

	//RSSI Level
	private static final int SIGNAL_LEVEL_0 = 0;
	/**
	 * Levels produced by signalStrengthToLevel.
	 */
	private static final int SIGNAL_LEVEL_1 = 1;
	private static final int SIGNAL_LEVEL_2 = 2;
	private static final int SIGNAL_LEVEL_3 = 3;
	private static final int SIGNAL_LEVEL_4 = 4;
	private static final int SIGNAL_LEVEL_5 = 5;

	/**
	 * Networks reported by the cleaner. checkWifiList rebuilds the list under its lock, and
	 * updateApSelectionList sorts it in place.
	 */
	private ArrayList<WifiItem> mApList;

	/**
	 * Starts at 0, which matches no step, so the first setupStep call is never skipped as a
	 * repeat.
	 */
	private int mCurrentStep;

	/**
	 * WifiManager comes from the application context. The rotate animation is loaded once here and
	 * reused.
	 */
	public SettingsChangeNetworkHolder(AppActivity activity, Object data) {
		super(activity, HolderId.SETTINGS_CHANGE_NETWORK, data);
		if(data != null && data instanceof AirCleaner) {
			mAirCleaner = (AirCleaner)data;
		} else {
			mAirCleaner = null;
		}
		mApList = new ArrayList<WifiItem>();
		mWifiManager = (WifiManager)getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mLoadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
		mLoadingAnimation.reset();
	}

	@Override
	protected View createView() {
		View view = mInflater.inflate(R.layout.holder_settings_change_network, null);
		view.findViewById(R.id.actionbar_back_button).setOnClickListener(mClickListener);
		// setupStep adds every step view to this container, so it has to be found here first.
		mContainer = (RelativeLayout) view.findViewById(R.id.change_ap_content_container);
		return view;
	}

	@Override
	public void onViewAttached(View view) {
		// Each attach starts over at the first step, with no chosen network and no confirmed
		// access point.
		mApSsid = null;
		mProvisionApConnected = false;
		setupStep(STEP_HANDLE_CLEANER);
	}

	@Override
	public boolean onBackPressed() {
		// Back from any later step returns to the first step instead of leaving the screen; the
		// event is always consumed.
		if(mCurrentStep > STEP_HANDLE_CLEANER) {
			setupStep(STEP_HANDLE_CLEANER);
		} else {
			mActivity.backHolderHistory();
		}
		return true;
	}

	@Override
	public void onResume() {
		Trace.d();
		super.onResume();
	}

	/**
	 * Requests for the step already shown return early, so repeated callbacks, such as several
	 * /getid results, neither rebuild the view nor resend /provision. An unknown step number
	 * changes nothing.
	 */
	private void setupStep(int registerStep) {
		View view = null;
		Trace.d("mCurrentStep:" + mCurrentStep + ", registerStep:" + registerStep + ", mProvisionApConnected:" + mProvisionApConnected);

		if(mCurrentStep == registerStep) {
			Trace.d("already setup. request aborted.");
			return;
		}

		switch(registerStep) {
			case STEP_HANDLE_CLEANER:
				view = setupHandleCleaner();
				break;
			case STEP_CONNECTING_CLEANER:
				view = setupConnecting();
				// The connecting and sync steps each start a frame animation on their progress
				// image.
				view.findViewById(R.id.register_step_connecting_animation).setBackgroundResource(R.drawable.progressing_animation);
				AnimationDrawable connectingAnimation = (AnimationDrawable)view.findViewById(R.id.register_step_connecting_animation).getBackground();
				connectingAnimation.start();
				break;
			case STEP_INPUT_NETWORK_INFO:
				view = setupInputNetwork();
				break;
			case STEP_STATE_SYNC:
				view = setupStateSync();
				view.findViewById(R.id.register_step3_2_animation).setBackgroundResource(R.drawable.progressing_animation);
				AnimationDrawable settingAnimation = (AnimationDrawable)view.findViewById(R.id.register_step3_2_animation).getBackground();
				settingAnimation.start();
				// If the access point was never confirmed, the sync view still appears but no
				// request is sent.
				if(mProvisionApConnected) {
					tryCount = 0;
					sendSetApRequest();
				}
				break;
			default:
				return;
		}

		mCurrentStep = registerStep;

		ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// The old step view is removed before the new one is added, keeping exactly one step in
		// the container.
		mContainer.removeAllViews();
		mContainer.addView(view, param);
	}

	/**
	 * Next is enabled only when the SSID is non-blank and either no password is required or the
	 * field is non-empty. For example, with SSID "Home", a required password and an empty field,
	 * Next is disabled; typing one character fires afterTextChanged and enables it. The method
	 * returns early when the input step's layout is not inside view.
	 */
	private void enableInputNetworkControl(View view) {
		Trace.d();
		if(view == null || view.findViewById(R.id.register_step_input_network_root) == null) return;

		if(mApSsid != null && mApSsid.trim().length() > 0) {
			if(mApPasswordRequired) {
				mApPassword = ((EditText)view.findViewById(R.id.register_step_input_network_ap_password)).getText().toString();
				view.findViewById(R.id.register_step_input_network_ap_password).setEnabled(true);

				if(mApPassword != null && mApPassword.length() > 0) {
					view.findViewById(R.id.register_step_input_network_next).setEnabled(true);
				} else {
					view.findViewById(R.id.register_step_input_network_next).setEnabled(false);
				}
			} else {
				view.findViewById(R.id.register_step_input_network_next).setEnabled(true);
			}
		} else {
			view.findViewById(R.id.register_step_input_network_ap_password).setEnabled(false);
			view.findViewById(R.id.register_step_input_network_next).setEnabled(false);
		}
	}

	/**
	 * Shows the input group and Next, then writes either the formatted connect-to message plus the
	 * SSID label, or a prompt to pick a network. It does not change any enabled state.
	 */
	private void updateInputNetwork(View view) {
		Trace.d("mApSsid:"+mApSsid);
		if(view == null || view.findViewById(R.id.register_step_input_network_root) == null) return;
		Trace.d("wifiConnected:" + isWifiConnected() + ", mProvisionApConnected:" + mProvisionApConnected);

		view.findViewById(R.id.register_step_input_network_input_group).setVisibility(View.VISIBLE);
		view.findViewById(R.id.register_step_input_network_next).setVisibility(View.VISIBLE);

		Trace.d("mApSsid:"+mApSsid);
		String message = null;
		if(mApSsid != null) {
			message = String.format(getString(R.string.message_air_cleaner_will_connect_network_to_ap_format), mApSsid);
			((TextView)view.findViewById(R.id.register_step_input_network_ap_ssid)).setText(mApSsid);
		} else {
			message = getString(R.string.message_please_select_wifi_network);
		}
		((TextView)view.findViewById(R.id.register_step_input_network_ap_message)).setText(message);
	}

	private View setupInputNetwork() {
		Trace.d();
		// Every entry to this step restarts with a hidden password and a required-password
		// checkbox; Next stays disabled until enableInputNetworkControl decides.
		showPassword = false;
		View view = mInflater.inflate(R.layout.register_step_input_network_info, null);
		view.findViewById(R.id.register_step_input_network_ap_ssid).setOnClickListener(mClickListener);
		view.findViewById(R.id.register_step_input_network_use_password).setOnClickListener(mClickListener);
		view.findViewById(R.id.register_step_input_network_show_password).setOnClickListener(mClickListener);
		((CheckBox)view.findViewById(R.id.register_step_input_network_use_password_checkbox)).setChecked(true);
		mApPasswordRequired = true;
		view.findViewById(R.id.register_step_input_network_next).setEnabled(false);
		view.findViewById(R.id.register_step_input_network_ap_password).setEnabled(true);

		// showPassword was just reset, so this always takes the hidden-password branch.
		if (showPassword) {
			view.findViewById(R.id.register_step_input_network_show_password).setBackgroundResource(R.drawable.common_password_visual_icon);
			((EditText)view.findViewById(R.id.register_step_input_network_ap_password)).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		} else {
			view.findViewById(R.id.register_step_input_network_show_password).setBackgroundResource(R.drawable.common_password_blind_icon);
			((EditText)view.findViewById(R.id.register_step_input_network_ap_password)).setTransformationMethod(PasswordTransformationMethod.getInstance());
		}

		((EditText)view.findViewById(R.id.register_step_input_network_ap_password)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				enableInputNetworkControl(mHolderView);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}
		});
		view.findViewById(R.id.register_step_input_network_next).setOnClickListener(mClickListener);
		// The new view is passed directly because it is not yet in the container, so mHolderView
		// could not find its controls.
		updateInputNetwork(view);
		enableInputNetworkControl(view);
		return view;
	}

	/**
	 * First step: Next is always enabled and leads to the connecting step.
	 */
	private View setupHandleCleaner() {
		View view = mInflater.inflate(R.layout.register_step_handle_cleaner, null);
		view.findViewById(R.id.register_step_handle_cleaner_next).setEnabled(true);
		view.findViewById(R.id.register_step_handle_cleaner_next).setOnClickListener(mClickListener);

		return view;
	}

	/**
	 * Connecting step: offers a shortcut to the Wi-Fi settings while the probe waits.
	 */
	private View setupConnecting() {
		View view = mInflater.inflate(R.layout.register_step_connecting, null);
		view.findViewById(R.id.register_step_connecting_wifi_setting).setOnClickListener(mClickListener);
		return view;
	}

	/**
	 * Sync step: it has no controls, and onDeviceState or onProvisionFailed leaves it.
	 */
	private View setupStateSync() {
		View view = mInflater.inflate(R.layout.register_step_registering, null);
		return view;
	}

	/**
	 * Marks the cleaner as connected and asks for its state; the reply arrives through
	 * onDeviceState.
	 */
	@Override public void onBrokerConnected(String host, int port, String clientId) {
		super.onBrokerConnected(host, port, clientId);
		if(mAirCleaner != null) {
			mAirCleaner.onBrokerConnected(true);
			getRemoteController().sendGetStateRequest(mAirCleaner);
		}
	}

	/**
	 * Completion is a state message from this cleaner's MAC address while the sync step is shown.
	 * It restores the default sync timeout, shows a toast and leaves the screen. States received
	 * in other steps are ignored.
	 */
	@Override public void onDeviceState(String deviceMacAddress, AppDataFrame.DeviceState deviceState) {
		super.onDeviceState(deviceMacAddress, deviceState);
		Trace.d("deviceMacAddress:"+deviceMacAddress+", mAirCleaner:"+mAirCleaner);
		if(mAirCleaner != null && mAirCleaner.equalMacAddress(deviceMacAddress)) {
			if(mCurrentStep == STEP_STATE_SYNC) {
				mAirCleaner.onBrokerConnected(true);
				mAirCleaner.setStateSyncTimeoutForDefault();
				post(new Runnable() {
					@Override
					public void run() {
						showToast(R.string.message_changing_ap_complete);
						mActivity.backHolderHistory();
					}
				});
			}
		}
	}

	@Override
	public void onNetworkDisconnected() {
		super.onNetworkDisconnected();
		Trace.d("mCurrentStep:"+mCurrentStep);

		// Losing the network drops the access-point confirmation. In the input step, the screen
		// returns to connecting and restarts the probe, which only sends a request once Wi-Fi is
		// back.
		mProvisionApConnected = false;

		if(mCurrentStep == STEP_INPUT_NETWORK_INFO) {
			post(new Runnable() {
				@Override
				public void run() {
					setupStep(STEP_CONNECTING_CLEANER);
					mProvisionApCheckingCount = 0;
					checkProvisionApConnection();
				}
			});
		}
	}

	@Override
	public void onNetworkConnected(NetworkInfo info) {
		super.onNetworkConnected(info);
		Trace.d("networkInfo:" + info);
		if(info != null && info.isAvailable()) {
			Trace.d("network available. mCurrentStep:" + mCurrentStep);
			// Wi-Fi coming up while the connecting step is shown restarts the probe with a fresh
			// count.
			if(mCurrentStep == STEP_CONNECTING_CLEANER && isWifiConnected()) {
				Trace.d("checkWifiList called from onNetworkConnected");
				mProvisionApCheckingCount = 0;
				checkProvisionApConnection();
			}
		}
	}

	/**
	 * True only when the Wi-Fi radio is on and the active network is of Wi-Fi type. Any Wi-Fi
	 * network passes, which is why /getid is still probed to reach the cleaner.
	 */
	public boolean isWifiConnected() {
		ConnectivityManager cm =
				(ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isWiFiEnabled = mWifiManager.isWifiEnabled();
		NetworkInfo info = cm.getActiveNetworkInfo();
		Trace.d("networkInfo:" + info);
		if(isWiFiEnabled && info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
			Trace.d("network is wifi");
			return true;
		} else {
			Trace.d("network is not wifi");
			return false;
		}
	}

	/**
	 * Any onResult, whatever its response code, counts as reaching the cleaner. The count rises
	 * before each request, and failures retry every 1 s while it is below RETRY_MAX, so a chain
	 * makes at most three requests (1, 2, 3). With Wi-Fi off, the count resets and the chain stops
	 * without a request.
	 */
	private void checkProvisionApConnection() {
		Trace.d("mProvisionApConnected:" + mProvisionApConnected + ", mProvisionApCheckingCount:" + mProvisionApCheckingCount);
		if(isWifiConnected()) {
			mProvisionApCheckingCount++;
			HttpCallback callback = new HttpCallback() {
				@Override
				public void onResult(int responseCode, String httpResponse) {
					Trace.d("responseCode:" + responseCode + ", httpResponse:" + httpResponse);
					mProvisionApConnected = true;
					// The step is checked both here and inside the posted task, because the screen
					// may leave the connecting step in between. Entering the input step also
					// starts the list fetch with tryCount at 0.
					if(mCurrentStep == STEP_CONNECTING_CLEANER) {
						post(new Runnable() {
							public void run() {
								if(mCurrentStep == STEP_CONNECTING_CLEANER) {
									setupStep(STEP_INPUT_NETWORK_INFO);
									tryCount = 0;
									checkWifiList();
								}
							}
						});
					}
				}

				@Override
				public void onFailed() {
					Trace.d();
					if(mProvisionApCheckingCount < RETRY_MAX) {
						postDelayed(new Runnable() {
							@Override
							public void run() {
								checkProvisionApConnection();
							}
						}, 1000);
					}
					mProvisionApConnected = false;
				}
			};
			Http.get(buildProvisionUrl("/getid"), callback);
		} else {
			mProvisionApCheckingCount = 0;
		}
	}

	/**
	 * True once at least one network has been parsed, which lets the dialog show the cached list
	 * instead of fetching again.
	 */
	private boolean isFoundWifiNetwork() {
		return (mApList != null && mApList.size() > 0);
	}

	/**
	 * Expects a reply like {"NET": [[ssid, strength], ...]}. A non-empty array replaces mApList,
	 * confirms the access point, resets tryCount and, in the input step, refreshes the label and
	 * open dialog. Non-OK replies, a missing key and bad JSON are retried at once, with no delay,
	 * until tryCount reaches RETRY_MAX; for example, 1, 2, 3 stops after three requests. An empty
	 * array clears mApList and also goes to the retry path.
	 */
	private void checkWifiList() {
		Trace.d("mCurrentStep:"+mCurrentStep);
		tryCount++;
		mCheckingApList = true;
		HttpCallback callback = new HttpCallback() {
			@Override
			public void onResult(int responseCode, String httpResponse) {
				Trace.d("responseCode:" + responseCode + ", httpResponse:" + httpResponse);
				// The contains check skips parsing replies that cannot hold the NET key.
				if(Http.isOkResponse(responseCode) && httpResponse != null && httpResponse.contains(PROVISION_KEY_NET)) {
					JSONObject json;
					try {
						json = new JSONObject(httpResponse);
						if(json.has(PROVISION_KEY_NET)) {
							JSONArray networks = json.getJSONArray(PROVISION_KEY_NET);
							Trace.d("networks:" + networks);
							if(networks != null) {
								JSONArray itemJson;
								mProvisionApConnected = true;
								tryCount = 0;

								synchronized (mApList) {
									mApList.clear();

									if(networks.length() > 0) {
										for(int i=0;i < networks.length();i++) {
											// Each entry is a two-element array: name at index 0
											// and signal value at index 1. The signal value is
											// later bucketed against negative thresholds.
											itemJson = networks.getJSONArray(i);
											String ssid = itemJson.getString(0);
											int signalStrength = itemJson.getInt(1);
											mApList.add(new WifiItem(ssid, signalStrength));
											Trace.d("ssid:"+ssid+", signalStrength:" + signalStrength);
										}

										// The UI refresh is posted. updateApSelectionList does
										// nothing unless the dialog is open.
										if(mCurrentStep == STEP_INPUT_NETWORK_INFO) {
											post(new Runnable() {
												@Override
												public void run() {
													updateInputNetwork(mHolderView);
													updateApSelectionList();
												}
											});
										}
										// The success path returns here, before the retry code
										// below.
										mCheckingApList = false;
										return;
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Reached for every reply that did not yield a non-empty list, including parse
				// errors.
				if(tryCount < RETRY_MAX) {
					Trace.d("checkWifiList called from error response");
					checkWifiList();
				} else {
					mCheckingApList = false;
				}
			}

			@Override
			public void onFailed() {
				Trace.d();
				if(tryCount < RETRY_MAX) {
					Trace.d("checkWifiList called from http fail");
					checkWifiList();
				} else {
					mCheckingApList = false;
				}
			}
		};
		Http.get(buildProvisionUrl("/getnetworklist"), callback);
	}

	/**
	 * Runs on the holder's queue and raises tryCount before each /provision GET. An OK reply
	 * resets the count and calls sendResetRequest; anything else retries until tryCount reaches
	 * RETRY_MAX, then calls onProvisionFailed. For example, SSID "My Home" and password "a&b" give
	 * "?ssid=My+Home&passwd=a%26b" followed by a newline.
	 */
	private void sendSetApRequest() {
		Trace.d();
		post(new Runnable() {
			@Override
			public void run() {
				tryCount++;
				HttpCallback callback = new HttpCallback() {
					@Override
					public void onResult(int responseCode, String httpResponse) {
						Trace.d("responseCode:" + responseCode + ", httpResponse:" + httpResponse);
						if (Http.isOkResponse(responseCode)) {
							tryCount = 0;
							sendResetRequest();
						} else {
							if (tryCount < RETRY_MAX) {
								sendSetApRequest();
							} else {
								Trace.d();
								onProvisionFailed();
							}
						}
					}

					@Override
					public void onFailed() {
						if (tryCount < RETRY_MAX) {
							sendSetApRequest();
						} else {
							Trace.d();
							onProvisionFailed();
						}
					}
				};

				String ssid = mApSsid;

				// Form-encoding stops spaces or & in the SSID from breaking the query; if encoding
				// throws, the raw value is sent.
				try {
					ssid = URLEncoder.encode(mApSsid, UTF8);
				} catch (UnsupportedEncodingException e) {
					// fall back to the raw SSID
				}

				String data = null;

				if (mApPasswordRequired) {
					String encodedPassword = mApPassword;
					try {
						encodedPassword = URLEncoder.encode(mApPassword, UTF8);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					data = "?" + PROVISION_KEY_SSID + "=" + ssid + "&" + PROVISION_KEY_PASSWD + "=" + encodedPassword + "\n";
				} else {
					// With no password required, passwd is sent with an empty value.
					data = "?" + PROVISION_KEY_SSID + "=" + ssid + "&" + PROVISION_KEY_PASSWD + "=" + "\n";
				}

				Http.get(buildProvisionUrl("/provision") + data, callback);
			}
		});
	}

	/**
	 * Sends /endprovision without waiting for it and only logs the reply. It then switches the
	 * cleaner to the registration sync timeout. Two seconds later it drops the current Wi-Fi and
	 * calls Util.connectAp; completion is expected through onBrokerConnected and onDeviceState.
	 */
	public void sendResetRequest() {
		Trace.d();
		post(new Runnable() {
			@Override
			public void run() {
				HttpCallback callback = new HttpCallback() {
					@Override
					public void onResult(int responseCode, String httpResponse) {
						Trace.d("responseCode:" + responseCode + ", httpResponse:" + httpResponse);
						Http.isOkResponse(responseCode);
					}

					@Override
					public void onFailed() {
					}
				};
				Http.get(buildProvisionUrl("/endprovision"), callback);

				Trace.d("state sync start");
				mAirCleaner.setStateSyncTimeoutForRegister();

				// The disconnect runs 2 s after /endprovision is issued, giving that asynchronous
				// request time to go out over the cleaner's network first.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						mWifiManager.disconnect();
						Util.connectAp(getContext());
					}
				}, 2000);
			}
		});
	}


	/**
	 * After the last failed attempt, shows a toast, drops the current Wi-Fi, calls Util.connectAp
	 * and returns to the first step.
	 */
	private void onProvisionFailed() {
		post(new Runnable() {
			@Override
			public void run() {
				showToast(R.string.message_provision_failed);
				mWifiManager.disconnect();
				Util.connectAp(getContext());
				setupStep(STEP_HANDLE_CLEANER);
			}
		});
	}

	/**
	 * Does nothing unless the dialog is open. It stops the refresh spin, sorts mApList strongest
	 * first and rebuilds one row per network, skipping blank names. Each row carries its WifiItem
	 * as a tag for mSsidItemClickListener.
	 */
	public void updateApSelectionList() {
		if(mApSelectionDialog != null) {
			LinearLayout containerLayout = (LinearLayout)mApSelectionDialog.findViewById(R.id.wifi_selection_dialog_item_container);

			Trace.d("mApList:"+mApList);

			LayoutInflater inflater = LayoutInflater.from(getContext());
			View item;
			WifiItem wifiItem;

			mApSelectionDialog.findViewById(R.id.wifi_selection_dialog_reflesh).setAnimation(null);
			mLoadingAnimation.reset();

			containerLayout.removeAllViews();

			if(mApList != null) {
				ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				// The sort changes mApList itself, so the cached list stays in signal order
				// afterwards.
				Collections.sort(mApList, mApSignalLevelComparator);

				for(int i=0;i < mApList.size();i++) {
					wifiItem = mApList.get(i);

					if(wifiItem.ssid == null || wifiItem.ssid.trim().length() < 1) continue;

					item = inflater.inflate(R.layout.wifi_item, null);

					int signalLevel = signalStrengthToLevelIcon(wifiItem.signalStrength);

					((TextView)item.findViewById(R.id.wifi_name)).setText(wifiItem.ssid);
					((ImageView)item.findViewById(R.id.wifi_signal_strength)).setImageResource(signalLevel);

					// Hides the divider on the row at the last index of mApList.
					if(i == mApList.size()-1) {
						item.findViewById(R.id.wifi_item_divider).setVisibility(View.GONE);
					}

					item.setTag(wifiItem);
					item.setOnClickListener(mSsidItemClickListener);

					containerLayout.addView(item, param);
				}
			}
		}
	}

	/**
	 * Picking a different network clears the password field, while picking the same one keeps it.
	 * The label and Next state are then updated and the dialog closes.
	 */
	private View.OnClickListener mSsidItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Object tag = v.getTag();
				if (tag != null && tag instanceof WifiItem) {
					WifiItem wifi = (WifiItem) tag;
					if (!wifi.ssid.equals(mApSsid)) {
						((EditText) mHolderView.findViewById(R.id.register_step_input_network_ap_password)).setText(null);
					}
					mApSsid = wifi.ssid;
					updateInputNetwork(mHolderView);
					enableInputNetworkControl(mHolderView);
					Trace.d("mApSsid:"+mApSsid);
					if (mApSelectionDialog != null) mApSelectionDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Opens only in the input step and only when no dialog is already open. It shows the cached
	 * list if there is one; otherwise it spins the refresh icon and starts a fetch. Refresh taps
	 * are ignored while a fetch is running.
	 */
	public void showApSelectionDialog() {
		Trace.d();
		if(mApSelectionDialog == null) {
			if(mCurrentStep == STEP_INPUT_NETWORK_INFO) {
				mApSelectionDialog = new AppDialog(getContext());
				mApSelectionDialog.setContentView(R.layout.wifi_selection_dialog);
				mApSelectionDialog.findViewById(R.id.wifi_selection_dialog_reflesh).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!mCheckingApList) {
							mLoadingAnimation.reset();
							mApSelectionDialog.findViewById(R.id.wifi_selection_dialog_reflesh).startAnimation(mLoadingAnimation);
							tryCount = 0;
							checkWifiList();
						}
					}
				});
				mApSelectionDialog.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mApSelectionDialog.dismiss();
					}
				});
				mApSelectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Trace.d();
						mApSelectionDialog = null;
					}
				});
				mApSelectionDialog.show();

				if (isFoundWifiNetwork()) {
					updateApSelectionList();
				} else {
					mLoadingAnimation.reset();
					mApSelectionDialog.findViewById(R.id.wifi_selection_dialog_reflesh).startAnimation(mLoadingAnimation);
					tryCount = 0;
					checkWifiList();
				}
			}
		}
	}


	/**
	 * One network as reported by the cleaner: its name and its signal value.
	 */
	private class WifiItem {
		String ssid;
		int signalStrength;
		public WifiItem(String ssid, int signalStrength) {
			this.ssid = ssid;
			this.signalStrength = signalStrength;
		}
	}

	/**
	 * Inclusive MHz bounds used by is2_4GHz and is5GHz.
	 */
	private final int WIFI_FREQUENCY_2_4GHZ_START = 2412;
	private final int WIFI_FREQUENCY_2_4GHZ_END = 2484;
	private final int WIFI_FREQUENCY_5GHZ_START = 5170;
	private final int WIFI_FREQUENCY_5GHZ_END = 5825;

	/**
	 * 2.4 GHz channels are 5 MHz apart starting at 2412 = channel 1, and 2484 is mapped to 14; for
	 * example, 2437 gives 25/5+1 = 6. In the 5 GHz band, 5170 maps to 34, so 5180 gives 10/5+34 =
	 * 36. Frequencies outside both ranges give -1.
	 */
	public static int frequencyToChannel(int frequency) {
		if (frequency >= 2412 && frequency <= 2484) {
			return frequency == 2484 ? 14 : (frequency - 2412) / 5 + 1;
		} else if (frequency >= 5170 && frequency <= 5825) {
			return (frequency - 5170) / 5 + 34;
		} else {
			return -1;
		}
	}

	/**
	 * Plain http to the provisioning host and port from AppSettings, followed by a path such as
	 * "/getid".
	 */
	private String buildProvisionUrl(String api) {
		return "http://" + AppSettings.PROVISION_SOCKET_IP + ":" + AppSettings.PROVISION_SOCKET_PORT + api;
	}

	/**
	 * Opens a connection, applies the session and a JSON content type, then posts. It returns
	 * false only when opening the connection throws IOException.
	 */
	private boolean executePostApi(String api, String data, HttpCallback callback) {
		Trace.d("url:"+api);
		Trace.d("postData:"+data);
		try {
			HttpURLConnection httpCon = Http.getHttpConnection(api);
			Http.applySession(httpCon);
			httpCon.setRequestProperty("Content-Type", "application/json");
			Http.post(httpCon, data, callback);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Buckets the signal in 6-unit steps: values of -54 or more give 5, -60 to -55 give 4, and so
	 * on down to -78 to -73 giving 1; anything lower gives 0. For example, -63 gives 3.
	 */
	private int signalStrengthToLevel(int signalStrength) {
		int signalLevel = SIGNAL_LEVEL_0;

		if(signalStrength >= -54) {
			signalLevel = SIGNAL_LEVEL_5;
		} else if(signalStrength >= -60) {
			signalLevel = SIGNAL_LEVEL_4;
		} else if(signalStrength >= -66) {
			signalLevel = SIGNAL_LEVEL_3;
		} else if(signalStrength >= -72) {
			signalLevel = SIGNAL_LEVEL_2;
		} else if(signalStrength >= -78) {
			signalLevel = SIGNAL_LEVEL_1;
		}

		return signalLevel;
	}

	/**
	 * Same thresholds as signalStrengthToLevel, but -54 and above and -60 to -55 share the full
	 * icon; below -78 the icon is one. For example, -70 gives the three icon.
	 */
	private int signalStrengthToLevelIcon(int signalStrength) {
		int icon = R.drawable.add_popup_wifi_icon_full;

		if(signalStrength >= -54) {
			icon = R.drawable.add_popup_wifi_icon_full;
		} else if(signalStrength >= -60) {
			icon = R.drawable.add_popup_wifi_icon_full;
		} else if(signalStrength >= -66) {
			icon = R.drawable.add_popup_wifi_icon_four;
		} else if(signalStrength >= -72) {
			icon = R.drawable.add_popup_wifi_icon_three;
		} else if(signalStrength >= -78) {
			icon = R.drawable.add_popup_wifi_icon_two;
		} else {
			icon = R.drawable.add_popup_wifi_icon_one;
		}

		return icon;
	}

	public boolean is2_4GHz(int frequency) {
		return (frequency >= WIFI_FREQUENCY_2_4GHZ_START && frequency <= WIFI_FREQUENCY_2_4GHZ_END);
	}

	public boolean is5GHz(int frequency) {
		return (frequency >= WIFI_FREQUENCY_5GHZ_START && frequency <= WIFI_FREQUENCY_5GHZ_END);
	}

	/**
	 * Sorts in descending signal order, so -50 comes before -70. Collections.sort is stable, so
	 * equal values keep their reported order.
	 */
	private Comparator<WifiItem> mApSignalLevelComparator = new Comparator<WifiItem>() {
		@Override
		public int compare(WifiItem lhs, WifiItem rhs) {
			if(lhs.signalStrength > rhs.signalStrength) {
				return -1;
			} else if(lhs.signalStrength == rhs.signalStrength) {
				return 0;
			} else {
				return 1;
			}
		}
	};
}
