/*
 * Holds one air purifier's identity and credentials, its last reported control and sensor state,
 * and the timers that decide whether the device is still answering. Identity fields move in and
 * out as JSON through from, copy and toJSONObject. Each onDevice callback stores a device reply
 * and calls onReceiveResponse, which marks the remote side as connected and cancels that reply's
 * timer. Requests are registered through onSendRequest, which arms a per-command timer on a
 * main-looper Handler created by setTimeoutObserver, and unanswered timers report through
 * TimeoutObserver. Getters derive the operation mode, shutdown countdown, light colour and
 * firmware update availability from the stored state.
 */
package kr.alrazo.app.airpurifier;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenledex.lib.management.Version;
import com.zenledex.lib.util.TimeUtil;
import com.zenledex.lib.util.Trace;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 제품 클래스
 * - 제품모듈 id
 * - 제품공유 code
 * - 제품 상태
 *  - 전원
 *  - 동작모드
 *  - 예약종료시간
 *  - 콘트롤실내등 용도
 *  - 콘트롤실내등 Level
 *  - 살균플라즈마 전원
 *  - 어린이안전잠금
 *  - 필터교체시기
 *  - 화면모드
 *  - 펌웨어버전
 *
 * - 오염도센서 상태
 *
 */
public class AirCleaner
{
    /**
     * Keys for the JSON form written by toJSONObject and read by from; both methods use this same
     * set, so changing a key changes which stored records can still be loaded.
     */
    private static final String KEY_PRODUCT_MODEL = "productModel";
    private static final String KEY_MAC_ADDRESS = "dsn";
    private static final String KEY_NEED_RESET_SHARE_CODE = "nsc";
    private static final String KEY_BROKER_USER = "uid";
    private static final String KEY_BROKER_PW = "upw";
    private static final String KEY_TOKEN = "utk";
    private static final String KEY_SHARE_CODE = "sc";
    private static final String KEY_DB_ID = "did";
    private static final String KEY_DEVICE_NAME = "dn";
    private static final String KEY_REGION_SD = "sd";
    private static final String KEY_REGION_SGG = "sgg";
    private static final String KEY_REGION_UMD = "umd";
    private static final String KEY_REGION_ID = "rrg";

    private String productModel; // 제품명
    private String deviceMacAddress; // 디바이스 MAC address
    private String deviceId; // 디바이스 데이터베이스에서 유일한 id 값
    private String deviceShareCode;
    private String accessToken;
    private String brokerUser;
    private String brokerPassword;
    private String deviceName;
    private String regionSido;
    private String regionSgg;
    private String regionUmd;
    private String regionId;


    /**
     * brokerConnected follows onBrokerConnected. remoteConnected becomes true on any device reply
     * and false on broker loss or a ping timeout. remoteConnectionLost is set only by a ping
     * timeout and cleared by the next reply.
     */
    private boolean brokerConnected;
    private boolean remoteConnected;
    private boolean remoteConnectionLost;

    /**
     * Holds an ERROR_ code set through setErrorState, or the raw value passed to onDeviceError;
     * zero means no error.
     */
    private int errorState;
    /**
     * Never null after construction. Its controlState and sensorState are created in init and only
     * ever replaced by non-null values, so the getters below dereference them without checks.
     */
    private AppDataFrame.DeviceState deviceState;
    /**
     * Wall-clock milliseconds at which a positive shutdown time was last stored, or 0 when none is
     * set; getRemainShutdownTimeMins counts elapsed minutes from it.
     */
    private long shutDownSetTime;

    private Version releasedLastVersion; // 서버로 부터 최신 버젼이 업데이트 되었음을 확인한 경우 설정됨, 업데이트를 했거나 장비 연결 시 장비에 설정된 버젼을 이 값과 비교 가능
    /**
     * True while a version lookup is marked in progress through setVersionChecking; every call to
     * setFirmwareVersion clears it.
     */
    private boolean versionChecking;

    private AppDataFrame.DebugInfo debugInfo;

    /**
     * Callbacks delivered on the main thread by the timeout Handler. A ping timeout calls only
     * onPingTimeout. Every other timeout calls onResponseTimeout, and for the state request also
     * onStateSyncTimeout.
     */
    interface TimeoutObserver
    {
        /**
         * 응답이 없는 경우
         */
        void onResponseTimeout(AirCleaner cleaner);

        /**
         * 하트비트에 응답이 없는 경우
         */
        void onPingTimeout(AirCleaner cleaner);

        /**
         * 운전상태 요청에 응답이 없는 경우
         */
        void onStateSyncTimeout(AirCleaner cleaner);
    }

    public AirCleaner()
    {
        init();
    }

    /**
     * Resets every field to its empty state; the device state gets fresh nested control and sensor
     * objects so reads work before the first sync arrives.
     */
    private void init()
    {
        brokerConnected = false;
        remoteConnected = false;
        remoteConnectionLost = false;
        errorState = 0;

        deviceShareCode = null;
        accessToken = null;
        brokerUser = null;
        brokerPassword = null;
        productModel = null;
        deviceId = null;
        deviceMacAddress = null;
        deviceName = null;

        deviceState = new AppDataFrame.DeviceState();
        deviceState.controlState = new AppDataFrame.ControlState();
        deviceState.sensorState = new AppDataFrame.SensorState();

        shutDownSetTime = 0;
        releasedLastVersion = null;
        versionChecking = false;

        regionSido = null;
        regionSgg = null;
        regionUmd = null;
        regionId = null;

        debugInfo = null;

        mTimeoutObserver = null;
        mTimeoutHandler = null;
    }

    /**
     * Builds an instance from its stored JSON, reading each key only when it is present and
     * non-null, so an absent key leaves its field null. Null input returns null. If a read throws,
     * the exception is printed and the partly filled object is still returned instead of null.
     */
    public static AirCleaner from(JSONObject object)
    {
        // 토큰과 비밀번호가 로그에 남지 않도록 키 목록만 출력
        Trace.d("object:" + (null == object ? null : object.names()));
        if (null == object) return null;

        AirCleaner cleaner = new AirCleaner();

        try
        {
            if (object.has(KEY_TOKEN) && !object.isNull(KEY_TOKEN))
            {
                cleaner.setAccessToken(object.getString(KEY_TOKEN));
            }

            if (object.has(KEY_BROKER_USER) && !object.isNull(KEY_BROKER_USER))
            {
                cleaner.setBrokerUser(object.getString(KEY_BROKER_USER));
            }

            if (object.has(KEY_BROKER_PW) && !object.isNull(KEY_BROKER_PW))
            {
                cleaner.setBrokerPassword(object.getString(KEY_BROKER_PW));
            }

            if (object.has(KEY_SHARE_CODE) && !object.isNull(KEY_SHARE_CODE))
            {
                cleaner.setDeviceShareCode(object.getString(KEY_SHARE_CODE));
            }

            if (object.has(KEY_DB_ID) && !object.isNull(KEY_DB_ID))
            {
                cleaner.setDeviceId(object.getString(KEY_DB_ID));
            }

            if (object.has(KEY_MAC_ADDRESS) && !object.isNull(KEY_MAC_ADDRESS))
            {
                cleaner.setDeviceMacAddress(object.getString(KEY_MAC_ADDRESS));
            }

            if (object.has(KEY_PRODUCT_MODEL) && !object.isNull(KEY_PRODUCT_MODEL))
            {
                // setProductModel reports whether the value changed; the result is ignored here
                // because the new object starts with no model.
                cleaner.setProductModel(object.getString(KEY_PRODUCT_MODEL));
            }

            if (object.has(KEY_DEVICE_NAME) && !object.isNull(KEY_DEVICE_NAME))
            {
                cleaner.setDeviceName(object.getString(KEY_DEVICE_NAME));
            }

            if (object.has(KEY_REGION_SD) && !object.isNull(KEY_REGION_SD))
            {
                cleaner.setRegionSido(object.getString(KEY_REGION_SD));
            }

            if (object.has(KEY_REGION_SGG) && !object.isNull(KEY_REGION_SGG))
            {
                cleaner.setRegionSgg(object.getString(KEY_REGION_SGG));
            }

            if (object.has(KEY_REGION_UMD) && !object.isNull(KEY_REGION_UMD))
            {
                cleaner.setRegionUmd(object.getString(KEY_REGION_UMD));
            }

            if (object.has(KEY_REGION_ID) && !object.isNull(KEY_REGION_ID))
            {
                cleaner.setRegionId(object.getString(KEY_REGION_ID));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return cleaner;
    }

    /**
     * Copies only the identity and credential fields; this object's connection flags, error state,
     * device state, version data and timers stay as they are. Every copied field is overwritten,
     * with null included, except the product model, whose setter ignores null so the current model
     * is kept.
     */
    public void copy(AirCleaner air)
    {
        Trace.d("copy from:" + air);
        if (null == air) return;

        setAccessToken(air.getAccessToken());
        setBrokerUser(air.getBrokerUser());
        setBrokerPassword(air.getBrokerPassword());
        setDeviceShareCode(air.getDeviceShareCode());
        setDeviceId(air.getDeviceId());
        setDeviceMacAddress(air.getDeviceMacAddress());
        setProductModel(air.getProductModel());
        setDeviceName(air.getDeviceName());
        setRegionSido(air.getRegionSido());
        setRegionSgg(air.getRegionSgg());
        setRegionUmd(air.getRegionUmd());
        setRegionId(air.getRegionId());
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public String getDeviceShareCode()
    {
        return deviceShareCode;
    }

    public void setDeviceShareCode(String deviceShareCode)
    {
        this.deviceShareCode = deviceShareCode;
    }

    /**
     * Matches case-sensitively and returns false whenever this object has no share code, even if
     * the argument is also null.
     */
    public boolean equalSharecode(String shareCode)
    {
        return null != deviceShareCode && deviceShareCode.equals(shareCode);
    }

    public boolean equalBrokerUser(String user)
    {
        return null != brokerUser && brokerUser.equals(user);
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public void setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
    }

    public String getBrokerUser()
    {
        return brokerUser;
    }

    public void setBrokerUser(String brokerUser)
    {
        this.brokerUser = brokerUser;
    }

    public String getBrokerPassword()
    {
        return brokerPassword;
    }

    public void setBrokerPassword(String brokerPassword)
    {
        this.brokerPassword = brokerPassword;
    }

    public String getDeviceMacAddress()
    {
        return deviceMacAddress;
    }

    public void setDeviceMacAddress(String deviceMacAddress)
    {
        this.deviceMacAddress = deviceMacAddress;
    }

    /**
     * Unlike the share code and broker user checks, MAC and model comparisons ignore case, so "ab"
     * matches "AB".
     */
    public boolean equalMacAddress(String macAddress)
    {
        return null != deviceMacAddress && deviceMacAddress.equalsIgnoreCase(macAddress);
    }

    public boolean equalProductModel(String identifier)
    {
        return null != productModel && productModel.equalsIgnoreCase(identifier);
    }

    public String getProductModel()
    {
        return productModel;
    }

    /**
     * Returns true only when a non-null value differs from the current one; null is ignored and an
     * equal value is a no-op, so callers can use the result to detect a model change.
     */
    public boolean setProductModel(String productModel)
    {
        Trace.d("productModel:" + this.productModel + ", model:" + productModel);
        if (null == productModel) return false;
        if (productModel.equals(this.productModel)) return false;

        this.productModel = productModel;
        return true;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public boolean isTemperatureByFahrenheit()
    {
        return false;
    }

    public String getRegionSido()
    {
        return regionSido;
    }

    public void setRegionSido(String regionSido)
    {
        this.regionSido = regionSido;
    }

    public String getRegionSgg()
    {
        return regionSgg;
    }

    public void setRegionSgg(String regionSgg)
    {
        this.regionSgg = regionSgg;
    }

    public String getRegionUmd()
    {
        return regionUmd;
    }

    public void setRegionUmd(String regionUmd)
    {
        this.regionUmd = regionUmd;
    }

    public String getRegionId()
    {
        return regionId;
    }

    public void setRegionId(String regionId)
    {
        this.regionId = regionId;
    }

    public AppDataFrame.DebugInfo getDebugInfo()
    {
        return debugInfo;
    }

    public void setDebugInfo(AppDataFrame.DebugInfo debugInfo)
    {
        Trace.d("debugInfo:" + debugInfo);
        this.debugInfo = debugInfo;
    }

    public int getErrorState()
    {
        return errorState;
    }

    /**
     * Codes meant for setErrorState; onDeviceError can store other values because it keeps the
     * device's raw bits.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_INVALID_DEVICE = 1;
    public static final int ERROR_NOT_FOUND_BROKER = 2;
    public static final int ERROR_PERMISSION_DENIED = 3;

    /**
     * 장비에서 오류와 상관없이 서버 동작 정상이나 장비에서 응답이 없는 경우의 오류코드
     */
    public static final int ERROR_NO_RESPONSE_FROM_REMOTE_PEER = 4;

    public void setErrorState(int errorState)
    {
        this.errorState = errorState;
    }

    public boolean isBrokerConnected()
    {
        return brokerConnected;
    }

    /**
     * Losing the broker also drops remoteConnected, so canControl turns false at once;
     * remoteConnectionLost is left as it was.
     */
    public void onBrokerConnected(boolean connected)
    {
        brokerConnected = connected;
        Trace.d("brokerConnected:" + connected);

        if (!connected)
        {
            remoteConnected = false;
        }
    }

    public boolean isRemoteConnected()
    {
        Trace.d("remoteConnected:" + remoteConnected);
        return remoteConnected;
    }

    public boolean isRemoteConnectionLost()
    {
        Trace.d("remoteConnectionLost:" + remoteConnectionLost);
        return remoteConnectionLost;
    }

    /**
     * 디바이스 제어 기능 활성 설정
     * 이 기능이 활성이면 디바이스에 사용자가 제어동작으로 설정한 동작이 적용함
     * 장비가 제어 불가능한 상태(예. NC로부터 응답이 없음)로 판단되면 비활성 됨
     */
    public boolean canControl()
    {
        Trace.d();
        return isRemoteConnected();
    }

    /**
     * The observer can be replaced at any time, but the Handler is created once and kept; while it
     * is null every timer start and stop below does nothing.
     */
    private TimeoutObserver mTimeoutObserver = null;
    private Handler mTimeoutHandler = null;

    /**
     * Must be called before onSendRequest for timeouts to work, because the Handler is only
     * created here. Passing null keeps any existing Handler but silences the callbacks, and on a
     * first call it still creates the Handler.
     */
    public void setTimeoutObserver(TimeoutObserver observer)
    {
        mTimeoutObserver = observer;

        if (null == mTimeoutHandler)
        {
            // Bound to the main looper, so the timeout callbacks and the flag changes inside them
            // run on the main thread, whichever thread sent the request.
            mTimeoutHandler = new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    // Each timer is a message whose what is the command id, giving one slot per
                    // command; removing all messages with that id drops duplicates queued by
                    // repeated sends of the same request.
                    int command = msg.what;
                    Trace.d("timeout command:" + command);

                    removeMessages(command);

                    if (command == AppDataFrame.ControlCommand.PING)
                    {
                        // 장비에서 무응답이므로 리모트 접속 끊김으로 간주함

                        remoteConnected = false;
                        // Marking the link lost also stops startPingTimer from arming new ping
                        // timers until some reply arrives through onReceiveResponse.
                        remoteConnectionLost = true;

                        if (null != mTimeoutObserver)
                        {
                            mTimeoutObserver.onPingTimeout(AirCleaner.this);
                        }

                        // Schedules a DEVICE_STATE message; when it fires it takes the else branch
                        // below, which re-arms it, so polling repeats. With the 3000 ms defaults,
                        // a ping sent at t=0 times out at 3000, then state-sync timeouts follow at
                        // 6000, 9000 and onward until onDeviceState stops the loop.
                        startStateSyncTimer();
                    }
                    else
                    {
                        if (null != mTimeoutObserver)
                        {
                            mTimeoutObserver.onResponseTimeout(AirCleaner.this);
                        }

                        // Only the state request re-arms itself; timeouts of other commands fire
                        // once and are not repeated.
                        if (command == AppDataFrame.ControlCommand.DEVICE_STATE) // 운전상태
                        {
                            if (null != mTimeoutObserver)
                            {
                                mTimeoutObserver.onStateSyncTimeout(AirCleaner.this);
                            }

                            startStateSyncTimer();
                        }
                    }
                }
            };
        }
    }

    /**
     * Drops every pending timer message but keeps the Handler, so a later onSendRequest would
     * still arm new timers.
     */
    public void onDestroy()
    {
        Trace.d();
        if (null != mTimeoutHandler)
        {
            mTimeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Call when a request goes out, and pair it with onReceiveResponse or an onDevice callback for
     * the same command; otherwise a timeout fires after three seconds.
     */
    public void onSendRequest(int command)
    {
        Trace.d("command:" + command);

        if (command == AppDataFrame.ControlCommand.PING)
        {
            startPingTimer();
        }
        else
        {
            startResponseTimer(command);
        }
    }

    /**
     * Any reply, whatever its command, marks the device reachable and clears the lost flag before
     * its own timer is cancelled.
     */
    public void onReceiveResponse(int command)
    {
        Trace.d("command:" + command);

        remoteConnected = true;
        remoteConnectionLost = false;

        if (command == AppDataFrame.ControlCommand.PING)
        {
            stopPingTimer();
        }
        else
        {
            stopResponseTimer(command);
        }
    }

    /**
     * 응답 경과시간 타이머 설정(디바이스 상태 조회, 설정명령 송신)
     */
    private static final long RESPONSE_TIMEOUT = 3 * 1000;

    /**
     * Repeated sends of the same command queue one message each; the first to fire removes the
     * rest in handleMessage.
     */
    private void startResponseTimer(int command)
    {
        Trace.d("command:" + command);
        if (null != mTimeoutHandler)
        {
            mTimeoutHandler.sendEmptyMessageDelayed(command, RESPONSE_TIMEOUT);
        }
    }

    private void stopResponseTimer(int command)
    {
        Trace.d("command:" + command);

        if (null != mTimeoutHandler)
        {
            // 응답 커맨드는 ping 을 송신한 후라면 ping 커맨드도 중지해야함
            mTimeoutHandler.removeMessages(command);
            mTimeoutHandler.removeMessages(AppDataFrame.ControlCommand.PING);
        }
    }

    /**
     * 하트비트타이머 설정
     */
    private static final long PING_TIMEOUT = 3 * 1000;

    /**
     * Arms the ping timer only when none is pending and the link is not already lost. Repeated
     * pings within three seconds share one deadline, and after a ping timeout no further ping
     * timeouts are raised until onReceiveResponse clears the lost flag.
     */
    private void startPingTimer()
    {
        Trace.d("isRemoteConnectionLost:" + isRemoteConnectionLost());

        if (null != mTimeoutHandler && !isRemoteConnectionLost() && !mTimeoutHandler.hasMessages(AppDataFrame.ControlCommand.PING))
        {
            mTimeoutHandler.sendEmptyMessageDelayed(AppDataFrame.ControlCommand.PING, PING_TIMEOUT);
        }
    }

    private void stopPingTimer()
    {
        Trace.d();
        if (null != mTimeoutHandler)
        {
            mTimeoutHandler.removeMessages(AppDataFrame.ControlCommand.PING);
        }
    }

    /**
     * 운전상태 주기조회 시작
     */
    public static final long STATE_SYNC_TIMEOUT = 3 * 1000;
    /**
     * setStateSyncTimeoutForRegister and setStateSyncTimeoutForDefault switch between these
     * delays. The change applies from the next startStateSyncTimer and does not move a message
     * that is already queued.
     */
    public static final long STATE_SYNC_TIMEOUT_FOR_REGISTER = 1 * 1000;

    /**
     * Delay used by startStateSyncTimer; it starts at the three-second default.
     */
    private long mStateSyncTimeout = STATE_SYNC_TIMEOUT;

    public void setStateSyncTimeoutForRegister()
    {
        Trace.d();
        mStateSyncTimeout = STATE_SYNC_TIMEOUT_FOR_REGISTER;
    }

    public void setStateSyncTimeoutForDefault()
    {
        Trace.d();
        mStateSyncTimeout = STATE_SYNC_TIMEOUT;
    }

    private void startStateSyncTimer()
    {
        if (null != mTimeoutHandler)
        {
            Trace.d("mStateSyncTimeout:" + mStateSyncTimeout);
            mTimeoutHandler.sendEmptyMessageDelayed(AppDataFrame.ControlCommand.DEVICE_STATE, mStateSyncTimeout);
        }
    }

    private void stopStateSyncTimer()
    {
        Trace.d();

        if (null != mTimeoutHandler)
        {
            mTimeoutHandler.removeMessages(AppDataFrame.ControlCommand.DEVICE_STATE);
        }
    }

    /**
     * The token is replaced together with the code, even when the token is null; a null code
     * leaves both untouched.
     */
    public void onDeviceShareCodeChanged(String code, String token)
    {
        if (null != code)
        {
            deviceShareCode = code;
            accessToken = token;
        }
    }

    public void onDeviceNameChanged(String name)
    {
        if (null != name)
        {
            deviceName = name;
        }
    }

    /**
     * All four region fields are replaced as a set, nulls included, unlike the name and share code
     * handlers, which ignore null.
     */
    public void onDeviceRegionChanged(String rId, String sd, String sgg, String umd)
    {
        regionId = rId;
        regionSido = sd;
        regionSgg = sgg;
        regionUmd = umd;
    }

    /**
     * Ignores null, unlike setLastReleasedVersion, which accepts null and so makes
     * isLatestVersionChecked false again.
     */
    public void onFirmwareVersionOfLatest(Version version)
    {
        if (null != version)
        {
            releasedLastVersion = version;
        }
    }

    /**
     * Besides the usual reply handling, stops the state polling loop started after a ping or state
     * timeout. The control and sensor parts are stored only when non-null. The firmware version is
     * always written and clears versionChecking.
     */
    public void onDeviceState(AppDataFrame.DeviceState state)
    {
        Trace.d();
        onReceiveResponse(AppDataFrame.ControlCommand.DEVICE_STATE);

        stopStateSyncTimer();

        if (null != state)
        {
            setControlState(state.controlState);
            setSensorState(state.sensorState);
            setFirmwareVersion(state.firmwareVersion);
        }
    }

    /**
     * Each onDevice handler from here follows one pattern. The reply counts as a response to its
     * own command, which cancels that command's timer and any pending ping timer. Then the
     * reported value is stored into the control or sensor state.
     */
    public void onDevicePowerStateChanged(boolean powerOn)
    {
        Trace.d();
        onReceiveResponse(AppDataFrame.ControlCommand.POWER);

        setPowerOn(powerOn);
    }

    public void onDeviceModeChanged(int mode)
    {
        Trace.d();
        onReceiveResponse(AppDataFrame.ControlCommand.MODE);

        setMode(mode);
    }

    public void onDeviceShutdownTimeChanged(int time)
    {
        Trace.d();
        onReceiveResponse(AppDataFrame.ControlCommand.SHUTDOWN_TIME);

        setShutdownTimeMins(time);
    }

    public void onDeviceLightChanged(int lightMode, int lightLevel)
    {
        Trace.d("lightMode:" + lightMode + ", level:" + lightLevel);
        onReceiveResponse(AppDataFrame.ControlCommand.LIGHT_MODE);

        setLightMode(lightMode);
        setLightLevel(lightLevel);
    }

    public void onDevicePlasmaStateChanged(boolean plasmaOn)
    {
        Trace.d();
        onReceiveResponse(AppDataFrame.ControlCommand.PLASMA_WAVE);

        setPlasmaOn(plasmaOn);
    }

    public void onDeviceKidsLockStateChanged(boolean kidsLock)
    {
        Trace.d();
        onReceiveResponse(AppDataFrame.ControlCommand.KIDS_LOCK);

        setKidsLock(kidsLock);
    }

    public void onDeviceFirmwareVersion(int version)
    {
        Trace.d();
        onReceiveResponse(AppDataFrame.ControlCommand.FIRMWARE_VERSION);
        setFirmwareVersion(version);
    }

    public void onDeviceFilterUsedTimeChanged(int powerTime, int motorTime)
    {
        Trace.d();
        onReceiveResponse(AppDataFrame.ControlCommand.FILTER_USED_TIME);

        setFilterUsedTimePower(powerTime);
        setFilterUsedTimeMotor(motorTime);
    }

    public void onDeviceDisplayModeChanged(int displayMode)
    {
        Trace.d();
        onReceiveResponse(AppDataFrame.ControlCommand.DISPLAY_MODE);

        setDisplayMode(displayMode);
    }

    public void onDeviceAirMeasureChanged(boolean measure)
    {
        Trace.d("this:" + this + ", measure:" + measure);
        onReceiveResponse(AppDataFrame.ControlCommand.AIR_MEASURE);

        setAirMeasure(measure);
    }

    public void onDeviceSensorStateChanged(AppDataFrame.SensorState sensorState)
    {
        Trace.d();
        onReceiveResponse(AppDataFrame.ControlCommand.SENSOR_STATE);

        setSensorState(sensorState);
    }

    /**
     * Stores the raw value as the error state, replacing any code set through setErrorState.
     */
    public void onDeviceError(int errorBits)
    {
        Trace.d();
        onReceiveResponse(AppDataFrame.ControlCommand.ERROR);

        errorState = errorBits;
    }

    public void onDeviceDebug(AppDataFrame.DebugInfo info)
    {
        Trace.d();
        onReceiveResponse(AppDataFrame.ControlCommand.GET_DEBUG);

        // A null report keeps the previous debug info.
        if (null != info)
        {
            debugInfo = info;
        }
    }

    public void onDevicePing()
    {
        Trace.d();
        onReceiveResponse(AppDataFrame.ControlCommand.PING);

        stopPingTimer();
        remoteConnected = true;
        remoteConnectionLost = false;
    }

    public AppDataFrame.ControlState getControlState()
    {
        return deviceState.controlState;
    }

    /**
     * Replaces the whole control state when non-null. The reported shutdown time is taken as
     * counting from now: a device reporting 30 minutes makes getRemainShutdownTimeMins count down
     * from 30 starting at this call.
     */
    public void setControlState(AppDataFrame.ControlState controlState)
    {
        Trace.d("controlState:" + controlState);

        if (null != controlState)
        {
            deviceState.controlState = controlState;
            if (getShutdownTimeMins() > 0)
            {
                shutDownSetTime = System.currentTimeMillis();
            }
            else
            {
                shutDownSetTime = 0;
            }

            // 기기측에서 전원이 꺼졌으면 예약종료도 꺼짐 처리함
            if (getShutdownTimeMins() > 0 && !isPowerOn())
            {
                setShutdownTimeMins(0);
            }
        }
    }

    public AppDataFrame.SensorState getSensorState()
    {
        return deviceState.sensorState;
    }

    /**
     * A null sensor report keeps the previous readings.
     */
    public void setSensorState(AppDataFrame.SensorState sensorState)
    {
        if (null != sensorState)
        {
            deviceState.sensorState = sensorState;
        }
    }

    public boolean isPowerOn()
    {
        return deviceState.controlState.isPowerOn();
    }

    /**
     * Turning power off clears the shutdown time and its start time; turning it on leaves a set
     * time alone.
     */
    public void setPowerOn(boolean isPowerOn)
    {
        deviceState.controlState.setPowerOn(isPowerOn);

        // 기기측에서 전원이 꺼졌으면 예약종료도 꺼짐 처리함
        if (getShutdownTimeMins() > 0 && !isPowerOn)
        {
            setShutdownTimeMins(0);
        }
    }

    public int getMode()
    {
        return deviceState.controlState.getMode();
    }

    public void setMode(int mode)
    {
        deviceState.controlState.setMode(mode);
    }

    public int getShutdownTimeMins()
    {
        return deviceState.controlState.getShutdownTimeMins();
    }

    /**
     * Storing any positive value restarts the countdown from now, while zero or a negative value
     * clears shutDownSetTime.
     */
    public void setShutdownTimeMins(int shutdownTimeMins)
    {
        deviceState.controlState.setShutdownTimeMins(shutdownTimeMins);

        if (getShutdownTimeMins() > 0)
        {
            shutDownSetTime = System.currentTimeMillis();
        }
        else
        {
            shutDownSetTime = 0;
        }
    }

    /**
     * Elapsed time is truncated to whole minutes. For example, 60 minutes stored 25.5 minutes ago
     * gives 25 elapsed and returns 35. Once the full time has passed the result is held at 1, not
     * 0. It returns 0 only when no time is set or shutDownSetTime is 0.
     */
    public int getRemainShutdownTimeMins()
    {
        if (getShutdownTimeMins() <= 0)
        {
            return 0;
        }

        if (0 >= shutDownSetTime)
        {
            return 0;
        }

        long timeMillis = System.currentTimeMillis();

        int timeMins = (int) ((timeMillis - shutDownSetTime) / TimeUtil.MINUTE_IN_MILLIS);
        int newShutdownTimeMins = getShutdownTimeMins() - timeMins;

        if (newShutdownTimeMins < 1)
        {
            return 1;
        }

        return newShutdownTimeMins;
    }

    public int getLightLevel()
    {
        return deviceState.controlState.getLightLevel();
    }

    public void setLightLevel(int lightLevel)
    {
        deviceState.controlState.setLightLevel(lightLevel);
    }

    /**
     * CO2 reading at or above which isVentilationAlertLevel reports true.
     */
    private static final int VENTILATION_ALERT_LEVEL = 1500;

    /**
     * Turns the light mode into the colour to show. In cleanliness mode the colour follows
     * getTotalAirQuality: 1 gives blue, 2 green, 3 orange, and any other value, 0 or above 3
     * included, gives red. The last-used therapy mode shows white. Every other mode value is
     * returned unchanged.
     */
    public int getAirQualityLightColor()
    {
        int lightMode = getLightMode();

        Trace.d("color:" + lightMode);

        if (lightMode == AppDataFrame.ControlState.LIGHT_CLEANLINESS) // 공기질 등급 표시
        {
            int airQuality = getTotalAirQuality();
            Trace.d("airQuality:" + airQuality);

            // 공기질 등급에 따른 표시 색상
            switch (airQuality)
            {
                case 1:
                    lightMode = AppDataFrame.ControlState.LIGHT_BLUE;
                    break;

                case 2:
                    lightMode = AppDataFrame.ControlState.LIGHT_GREEN;
                    break;

                case 3:
                    lightMode = AppDataFrame.ControlState.LIGHT_ORANGE;
                    break;

                default:
                    lightMode = AppDataFrame.ControlState.LIGHT_RED;
                    break;
            }
        }
        else if (lightMode == AppDataFrame.ControlState.LIGHT_THERAPY_LAST_USED)
        {
            lightMode = AppDataFrame.ControlState.LIGHT_WHITE;
        }

        return lightMode;
    }

    public int getLightMode()
    {
        return deviceState.controlState.getLightMode();
    }

    public void setLightMode(int lightMode)
    {
        deviceState.controlState.setLightMode(lightMode);
    }

    /**
     * Same light test as the therapy branch of getOperationMode, but without its connection and
     * power checks; for example, light mode 2 at level 0 is not therapy.
     */
    public boolean isTherapyOn()
    {
        return (getLightMode() >= 2 && getLightLevel() > 0);
    }

    public boolean isPlasmaOn()
    {
        return deviceState.controlState.isPlasmaOn();
    }

    public void setPlasmaOn(boolean isPlasmaOn)
    {
        deviceState.controlState.setPlasmaOn(isPlasmaOn);
    }

    public boolean isKidsLock()
    {
        return deviceState.controlState.isKidsLock();
    }

    public void setKidsLock(boolean isKidsLock)
    {
        deviceState.controlState.setKidsLock(isKidsLock);
    }

    public int getFilterUsedTimePower()
    {
        return deviceState.controlState.getFilterUsedTimePower();
    }

    public void setFilterUsedTimePower(int filterUsedTimePower)
    {
        deviceState.controlState.setFilterUsedTimePower(filterUsedTimePower);
    }

    public int getFilterUsedTimeMotor()
    {
        return deviceState.controlState.getFilterUsedTimeMotor();
    }

    public void setFilterUsedTimeMotor(int filterUsedTimeMotor)
    {
        deviceState.controlState.setFilterUsedTimeMotor(filterUsedTimeMotor);
    }

    public boolean isFilterExpired()
    {
        return deviceState.controlState.isFilterExpired();
    }

    public int getFilterPerformancePercent()
    {
        return deviceState.controlState.getFilterPerformancePercent();
    }

    public int getDisplayMode()
    {
        return deviceState.controlState.getDisplayMode();
    }

    public void setDisplayMode(int displayMode)
    {
        deviceState.controlState.setDisplayMode(displayMode);
    }

    public boolean isAirMeasure()
    {
        return deviceState.controlState.isAirMeasure();
    }

    public void setAirMeasure(boolean measure)
    {
        Trace.d("this:" + this + ", measure:" + measure);
        deviceState.controlState.setAirMeasure(measure);
    }

    public int getFirmwareVersion()
    {
        return deviceState.firmwareVersion;
    }

    /**
     * Clears versionChecking, so any stored firmware report, even 0, ends a pending check.
     */
    public void setFirmwareVersion(int version)
    {
        versionChecking = false;
        deviceState.firmwareVersion = version;
    }

    public Version getReleasedLastVersion()
    {
        return releasedLastVersion;
    }

    /**
     * 최신 릴리즈 버젼 설정
     */
    public void setLastReleasedVersion(Version version)
    {
        releasedLastVersion = version;
    }

    /**
     * 설치된 버젼과 서버로 부터 내려받은 최신버전을 비교여 업그레이드가 필요한지 유무 리턴
     */
    public boolean isAvailableFirmwareUpdate()
    {
        // Needs both versions known and a positive installed version. For example, installed 105
        // with a released code of 106 gives true, while installed 0 gives false whatever was
        // released.
        return (null != releasedLastVersion && deviceState.firmwareVersion > 0 && releasedLastVersion.getVersionCode() > deviceState.firmwareVersion);
    }

    public boolean isLatestVersionChecked()
    {
        Trace.d("releasedLastVersion:" + releasedLastVersion);
        return null != releasedLastVersion;
    }

    /**
     * A firmware version of 0 or below counts as not yet reported; the same test gates
     * isAvailableFirmwareUpdate and isBothVersionChecked.
     */
    public boolean isDeviceFirmwareVersionChecked()
    {
        Trace.d("firmwareVersion:" + deviceState.firmwareVersion);
        return (deviceState.firmwareVersion > 0);
    }

    /**
     * 버젼정보를 모두 읽었는지 리턴
     */
    public boolean isBothVersionChecked()
    {
        Trace.d("releasedLastVersion:" + releasedLastVersion + ", firmwareVersion:" + deviceState.firmwareVersion);
        return (null != releasedLastVersion && deviceState.firmwareVersion > 0);
    }

    public boolean isVersionChecking()
    {
        return versionChecking;
    }

    /**
     * 버젼정보 확인, 서버통신을 시작했는지 유무
     */
    public void setVersionChecking(boolean checking)
    {
        versionChecking = checking;
    }

    public int getPm10()
    {
        return deviceState.sensorState.getPm10();
    }

    public int getPm2()
    {
        return deviceState.sensorState.getPm2();
    }

    public int getPm1()
    {
        return deviceState.sensorState.getPm1();
    }

    public int getCo2()
    {
        return deviceState.sensorState.getCo2();
    }

    public double getTemperature()
    {
        return deviceState.sensorState.getTemperature();
    }

    public double getTemperatureByFahrenheit()
    {
        // For example, 25.0 degrees Celsius gives 9/5 × 25 + 32 = 77.0.
        return ((9.0 / 5.0) * deviceState.sensorState.getTemperature()) + 32.0;
    }

    public double getHumidity()
    {
        return deviceState.sensorState.getHumidity();
    }

    public int getSmell()
    {
        return deviceState.sensorState.getSmell();
    }

    public int getTotalAirQuality()
    {
        return deviceState.sensorState.getTotalAirQuality();
    }

    /**
     * Results of getOperationMode; exactly one is returned per call.
     */
    public static final int OPERATION_DISCONNECTED = -1;
    public static final int OPERATION_IDLE = 0;
    public static final int OPERATION_CLEANER = 1;
    public static final int OPERATION_MEASURE = 2;
    public static final int OPERATION_THERAPY = 3;

    /**
     * The checks run in order: connection, power, air measure, then therapy light. A connected
     * device that is powered on reports OPERATION_CLEANER even if it is also measuring or the
     * therapy light is on. A disconnected device always reports OPERATION_DISCONNECTED, whatever
     * its stored state.
     */
    public int getOperationMode()
    {
        if (isRemoteConnected())
        {
            if (isPowerOn())
            {
                Trace.d("OPERATION_CLEANER");
                return OPERATION_CLEANER;
            }

            if (isAirMeasure())
            {
                Trace.d("OPERATION_MEASURE");
                return OPERATION_MEASURE;
            }

            if ((getLightMode() >= 2 && getLightLevel() > 0))
            {
                Trace.d("OPERATION_THERAPY");
                return OPERATION_THERAPY;
            }

            Trace.d("OPERATION_IDLE");
            return OPERATION_IDLE;
        }

        Trace.d("OPERATION_DISCONNECTED");
        return OPERATION_DISCONNECTED;
    }

    /**
     * True when the device is idle or already in the requested mode. For example, while cleaning,
     * OPERATION_THERAPY is refused but OPERATION_CLEANER is allowed. While disconnected, every
     * mode except OPERATION_DISCONNECTED itself is refused.
     */
    public boolean isOperatable(int operation)
    {
        int op = getOperationMode();
        return (op == OPERATION_IDLE || op == operation);
    }

    public boolean isIdleMode()
    {
        return getOperationMode() == OPERATION_IDLE;
    }

    public boolean isCleanerMode()
    {
        return getOperationMode() == OPERATION_CLEANER;
    }

    public boolean isMeasureMode()
    {
        return getOperationMode() == OPERATION_MEASURE;
    }

    public boolean isTherapyMode()
    {
        return getOperationMode() == OPERATION_THERAPY;
    }

    /**
     * The filter alert holds at 10 percent or below, so 10 alerts and 11 does not.
     */
    private static final int FILTER_PERFORMANCE_ALERT_LEVEL = 10;

    public boolean isFilterAlertLevel()
    {
        return getFilterPerformancePercent() <= FILTER_PERFORMANCE_ALERT_LEVEL;
    }

    public boolean isVentilationAlertLevel()
    {
        return getCo2() >= VENTILATION_ALERT_LEVEL;
    }

    /**
     * Writes the identity fields under the same keys that from reads, skipping every null field
     * except the MAC. The MAC is put unconditionally, and org.json's put with a null value removes
     * the key, so a null MAC is simply left out. Returns null only if a put throws.
     */
    public JSONObject toJSONObject()
    {
        JSONObject object = new JSONObject();

        try
        {
            object.put(KEY_MAC_ADDRESS, deviceMacAddress);

            if (null != accessToken)
            {
                object.put(KEY_TOKEN, accessToken);
            }

            if (null != brokerUser)
            {
                object.put(KEY_BROKER_USER, brokerUser);
            }

            if (null != brokerPassword)
            {
                object.put(KEY_BROKER_PW, brokerPassword);
            }

            if (null != deviceShareCode)
            {
                object.put(KEY_SHARE_CODE, deviceShareCode);
            }

            if (null != deviceId)
            {
                object.put(KEY_DB_ID, deviceId);
            }

            if (null != productModel)
            {
                object.put(KEY_PRODUCT_MODEL, productModel);
            }

            if (null != deviceName)
            {
                object.put(KEY_DEVICE_NAME, deviceName);
            }

            if (null != regionSido)
            {
                object.put(KEY_REGION_SD, regionSido);
            }

            if (null != regionSgg)
            {
                object.put(KEY_REGION_SGG, regionSgg);
            }

            if (null != regionUmd)
            {
                object.put(KEY_REGION_UMD, regionUmd);
            }

            if (null != regionId)
            {
                object.put(KEY_REGION_ID, regionId);
            }

            return object;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The hash-based prefix tells apart instances whose fields are equal when they appear in logs.
     */
    @Override
    public String toString()
    {
        // 토큰과 비밀번호는 로그에 남지 않도록 가림
        return   "AirCleaner@" + Integer.toHexString(this.hashCode()) + "{" +
                "productModel='" + productModel + '\'' +
                ", deviceMacAddress='" + deviceMacAddress + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", deviceShareCode='" + deviceShareCode + '\'' +
                ", accessToken='" + (null != accessToken ? "****" : null) + '\'' +
                ", brokerUser='" + brokerUser + '\'' +
                ", brokerPassword='" + (null != brokerPassword ? "****" : null) + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", regionSido='" + regionSido + '\'' +
                ", regionSgg='" + regionSgg + '\'' +
                ", regionUmd='" + regionUmd + '\'' +
                ", regionId='" + regionId + '\'' +
                ", brokerConnected=" + brokerConnected +
                ", remoteConnected=" + remoteConnected +
                ", errorState=" + errorState +
                ", deviceState=" + deviceState +
                ", releasedLastVersion=" + releasedLastVersion +
                ", versionChecking=" + versionChecking +
                ", shutDownSetTime=" + shutDownSetTime +
                ", debugInfo=" + debugInfo +
                '}';
    }
}
