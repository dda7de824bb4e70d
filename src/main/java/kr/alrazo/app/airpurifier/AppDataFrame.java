/*
 * Holds the app's data types for one air purifier: command builders that produce JSON text for a
 * device addressed by MAC, plain holders for the device's control, sensor and debug state, parsers
 * that turn org.json objects into weather, FAQ, manual, video and sensor-history items, and a
 * province, district and neighbourhood hierarchy. ControlCommand reads its numeric JSON keys from
 * Key and its on/off wire values from ControlState's light constants. A caller makes a command
 * through a static builder, may attach a message id, and then reports progress through onSending,
 * onSendingFailed and onSent. Every parser returns null when its input is null or a JSONException
 * occurs.
 */
package kr.alrazo.app.airpurifier;

import com.zenledex.lib.util.Trace;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 앱 내부에서 사용하는 데이터 프레임 집합.<br>
 */

public class AppDataFrame {

    /**
     * Error
     */
    public static class DeviceError {
        /**
         * Error codes are small integers with ERR_OK as zero, so a nonzero value separates any of
         * the three listed errors from no error.
         */
        public static final int ERR_OK = 0;
        public static final int ERR_HOST_DISCONNECTED = 0x01; // 호스트 연결 문제
        public static final int ERR_HOST_NO_RESPONSE = 0x02;    // 호스트 응답 없음
        public static final int ERR_FIRMWARE_UPDATE_FAIL = 0x03; // 펌웨어 업데이트 실패
    }

    /**
     * 제어 커맨드
     */
    public static class ControlCommand {
        /**
         * Wraps the text in double quotes so it reads as a JSON string token; the builders pass
         * key constants from Key through it, and buildFirmwareUpdate also passes the URL.
         */
        private static String quote(String text) {
            return "\"" + text + "\"";
        }

        /**
         * Maps a flag to its wire value by reusing ControlState's light constants: true gives 2
         * (LIGHT_WHITE) and false gives 1 (LIGHT_CLEANLINESS). buildPower and buildPlasma
         * therefore both send 2 for on and 1 for off.
         */
        private static int toInt(boolean on) {
            if (on) return ControlState.LIGHT_WHITE;
            return ControlState.LIGHT_CLEANLINESS;
        }

        /**
         * Send-progress values stored in state; a new command starts at 0, which matches none of
         * these, until one of the on* methods runs.
         */
        public static final int STATE_SENDING = 1;
        public static final int STATE_SENDING_FAILED = 2;
        public static final int STATE_SENT = 3;

        /**
         * Command codes. Each builder stores its code in the command field and also writes it as
         * the value under KEY_CMD, so getCommand() and the JSON text carry the same number.
         */
        public static final int INVALID = 0;
        public static final int DEVICE_STATE = 1;
        public static final int POWER = 2;
        public static final int MODE = 3;
        public static final int SHUTDOWN_TIME = 4;
        public static final int LIGHT_MODE = 5;
        public static final int PLASMA_WAVE = 6;
        public static final int KIDS_LOCK = 7;
        public static final int FIRMWARE_VERSION = 8;
        public static final int FIRMWARE_UPDATE = 9;
        public static final int FILTER_CHECK = 10;
        public static final int SENSOR_STATE = 11;
        public static final int ERROR = 12;
        public static final int GET_DEBUG = 13;

        public static final int AIR_MEASURE = 14;

        public static final int FILTER_USED_TIME = 15;
        public static final int DISPLAY_MODE = 16;
        public static final int PING = 17;

        /**
         * INVALID is only the field default; the constructor overwrites it with the builder's
         * code.
         */
        private int command = INVALID; // 커맨드 종류
        /**
         * Holds one of the STATE_* values once a send method has run, otherwise 0.
         */
        private int state;
        /**
         * Stays 0 until setMessageId is called; it is not written into commandString.
         */
        private int messageId; // 메시지 ID
        private String macAddress; // 디바이스 맥 주소
        /**
         * Set by the builder that creates the instance and not changed afterwards by this class.
         */
        private String commandString; // 명령 json 문자열

        @Override
        public String toString() {
            return "ControlCommand{" +
                    "commandString='" + commandString + '\'' +
                    ", macAddress='" + macAddress + '\'' +
                    ", command=" + command +
                    ", messageId=" + messageId +
                    ", state=" + state +
                    '}';
        }

        /**
         * Private, so instances in this file come from the static builders, each of which fills
         * commandString right after construction.
         */
        private ControlCommand(int command, String macAddress) {
            this.command = command;
            this.macAddress = macAddress;
        }

        /**
         * The three state methods check nothing, so any order is accepted and the last call wins;
         * for example onSent after onSendingFailed leaves STATE_SENT.
         */
        public void onSending() {
            state = STATE_SENDING;
        }

        public void onSendingFailed() {
            state = STATE_SENDING_FAILED;
        }

        public void onSent() {
            state = STATE_SENT;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public int getCommand() {
            return command;
        }

        public int getState() {
            return state;
        }

        /**
         * The id is chosen by the caller and kept only on this object, so the caller can match a
         * reply to the command without it appearing in the JSON.
         */
        public void setMessageId(int messageId) {
            this.messageId = messageId;
        }

        public int getMessageId() {
            return messageId;
        }

        public String getCommandString() {
            return commandString;
        }

        // actual command builders ----------------------------------------------------------------

        /**
         * 최신 디바이스를 가져오기 위한 명령어를 생성한다.<br>
         *
         * @param macAddress 맥 주소
         * @return 커맨드
         */
        public static ControlCommand buildGetState(String macAddress) {
            // Builds a command-only object; with DEVICE_STATE = 1 and KEY_CMD = "1" the text is
            // {"1":1}.
            ControlCommand command = new ControlCommand(ControlCommand.DEVICE_STATE, macAddress);
            String cmd = quote(Key.KEY_CMD) + ":" + ControlCommand.DEVICE_STATE;
            command.commandString = "{" + cmd + "}";
            return command;
        }

        /**
         * 전원 명령을 생성한다.<br>
         *
         * @param macAddress 맥 주소
         * @param powerOn    전원 켜기 여부
         * @return 커맨드
         */
        public static ControlCommand buildPower(String macAddress, boolean powerOn) {
            // The flag goes through toInt, so buildPower(mac, true) yields {"1":2,"2":2} and
            // buildPower(mac, false) yields {"1":2,"2":1}.
            ControlCommand command = new ControlCommand(ControlCommand.POWER, macAddress);
            int on = ControlCommand.toInt(powerOn);
            String cmd = quote(Key.KEY_CMD) + ":" + ControlCommand.POWER;
            String power = quote(Key.KEY_POWER) + ":" + on;
            command.commandString = "{" + cmd + "," + power + "}";
            return command;
        }

        /**
         * 모드 제어 명령을 생성한다.<br>
         *
         * @param macAddress 맥 주소
         * @param mode       모드 번호
         * @return 커맨드
         */
        public static ControlCommand buildMode(String macAddress, int mode) {
            // The mode number is written unchecked; for example MODE_TURBO (2) gives
            // {"1":3,"3":2}.
            ControlCommand command = new ControlCommand(ControlCommand.MODE, macAddress);
            String cmd = quote(Key.KEY_CMD) + ":" + ControlCommand.MODE;
            String modeNum = quote(Key.KEY_MODE) + ":" + mode;
            command.commandString = "{" + cmd + "," + modeNum + "}";
            return command;
        }

        /**
         * 정지 시간 명령을 생성한다.<br>
         *
         * @param macAddress 맥 주소
         * @param shutdownTime 예약 종료 시간 (분)
         * @return 커맨드
         */
        public static ControlCommand buildShutdownTime(String macAddress, int shutdownTime) {
            // Minutes are written as given; 90 gives {"1":4,"4":90}.
            ControlCommand command = new ControlCommand(ControlCommand.SHUTDOWN_TIME, macAddress);
            String cmd = quote(Key.KEY_CMD) + ":" + ControlCommand.SHUTDOWN_TIME;
            String shutdown = quote(Key.KEY_SHUTDOWN_TIME) + ":" + shutdownTime; // 분단위
            command.commandString = "{" + cmd + "," + shutdown + "}";
            return command;
        }

        /**
         * 테라피 광원 제어 커맨드를 생성한다.<br>
         *
         * @param macAddress 맥 주소
         * @param level      광원 레벨
         * @param mode   광원 표현 컬러
         * @return 커맨드
         */
        public static ControlCommand buildTherapyLight(String macAddress, int level, int mode) {
            // Level goes under key "5" and the colour under key "21" in that order; level 3 with
            // LIGHT_YELLOW (5) gives {"1":5,"5":3,"21":5}.
            ControlCommand command = new ControlCommand(ControlCommand.LIGHT_MODE, macAddress);
            String cmd = quote(Key.KEY_CMD) + ":" + ControlCommand.LIGHT_MODE;
            String lightLevel = quote(Key.KEY_LIGHT_LEVEL) + ":" + level;
            String lightMode = quote(Key.KEY_LIGHT_MODE) + ":" + mode;
            command.commandString = "{" + cmd + "," + lightLevel + "," + lightMode + "}";
            return command;
        }

        /**
         * 플라즈마 제어 커맨드를 생성한다.<br>
         *
         * @param macAddress 맥 주소
         * @param enable     활성/비활성
         * @return 커맨드
         */
        public static ControlCommand buildPlasma(String macAddress, boolean enable) {
            // Uses the same toInt mapping as power; enabling gives {"1":6,"6":2} and disabling
            // gives {"1":6,"6":1}.
            ControlCommand command = new ControlCommand(ControlCommand.PLASMA_WAVE, macAddress);
            int plasma = ControlCommand.toInt(enable);
            String cmd = quote(Key.KEY_CMD) + ":" + ControlCommand.PLASMA_WAVE;
            String plasmaWave = quote(Key.KEY_PLASMA) + ":" + plasma;
            command.commandString = "{" + cmd + "," + plasmaWave + "}";
            return command;
        }

        /**
         * 펌웨어 버전 요청을 생성한다.<br>
         *
         * @param macAddress 맥 주소
         * @return 커맨드
         */
        public static ControlCommand buildFirmwareVesion(String macAddress) {
            // Command-only request; FIRMWARE_VERSION = 8 gives {"1":8}.
            ControlCommand command = new ControlCommand(ControlCommand.FIRMWARE_VERSION, macAddress);
            String cmd = quote(Key.KEY_CMD) + ":" + ControlCommand.FIRMWARE_VERSION;
            command.commandString = "{" + cmd + "}";
            return command;
        }

        /**
         * 펌웨어 업그레이드 커맨드를 생성한다.<br>
         *
         * @param macAddress 맥 주소
         * @param url        다운로드 주소
         * @return 커맨드
         */
        public static ControlCommand buildFirmwareUpdate(String macAddress, String url) {
            // Unlike the numeric fields, the URL is wrapped by quote so it appears as a JSON
            // string under key "17", after {"1":9,.
            ControlCommand command = new ControlCommand(ControlCommand.FIRMWARE_UPDATE, macAddress);
            String cmd = quote(Key.KEY_CMD) + ":" + ControlCommand.FIRMWARE_UPDATE;
            String firmwareUrl = quote(Key.KEY_FIRMWARE_URL) + ":" + quote(url);
            command.commandString = "{" + cmd + "," + firmwareUrl + "}";
            return command;
        }

        /**
         * 최신 센서값을 가져오는 커맨드를 생성한다.<br>
         *
         * @param macAddress 맥 주소
         * @return 커맨드
         */
        public static ControlCommand buildSensorState(String macAddress) {
            // Command-only request; SENSOR_STATE = 11 gives {"1":11}.
            ControlCommand command = new ControlCommand(ControlCommand.SENSOR_STATE, macAddress);
            String cmd = quote(Key.KEY_CMD) + ":" + ControlCommand.SENSOR_STATE;
            command.commandString = "{" + cmd + "}";
            return command;
        }

        /**
         * 디버깅 정보를 가져오는 커맨드를 생성한다.<br>
         *
         * @param macAddress 맥 주소
         * @return 커맨드
         */
        public static ControlCommand buildDebug(String macAddress) {
            // Command-only request; GET_DEBUG = 13 gives {"1":13}.
            ControlCommand command = new ControlCommand(ControlCommand.GET_DEBUG, macAddress);
            String cmd = quote(Key.KEY_CMD) + ":" + ControlCommand.GET_DEBUG;
            command.commandString = "{" + cmd + "}";
            return command;
        }

        /**
         * 공기청정도 알림 설정을 설정한다.<br>
         *
         * @param macAddress 맥 주소
         * @param enable 활성/비활성
         * @return 커맨드
         */
        public static ControlCommand buildAirQualityAlert(String macAddress, boolean enable) {
            // Writes the flag inline with the same 2/1 pair that toInt uses; enabling gives
            // {"1":14,"22":2}.
            ControlCommand command = new ControlCommand(ControlCommand.AIR_MEASURE, macAddress);
            String cmd = quote(Key.KEY_CMD) + ":" + ControlCommand.AIR_MEASURE;
            String measure = quote(Key.KEY_AIR_MEASURE) + ":" + ((enable)?2:1);
            command.commandString = "{" + cmd + "," + measure + "}";
            return command;
        }

        /**
         * 필터 교체 시간을 리셋한다.<br>
         *
         * @param macAddress 맥 주소
         * @return 커맨드
         */
        public static ControlCommand buildFilterTime(String macAddress) {
            // Carries no value besides the command, so the text is just {"1":15}.
            ControlCommand command = new ControlCommand(ControlCommand.FILTER_USED_TIME, macAddress);
            String cmd = quote(Key.KEY_CMD) + ":" + ControlCommand.FILTER_USED_TIME;
            command.commandString = "{" + cmd + "}";
            return command;
        }

        /**
         * 디스플레이 모드를 설정한다.<br>
         *
         * @param macAddress 맥 주소
         * @param mode 디스플레이 모드
         * @return 커맨드
         */
        public static ControlCommand buildDisplayMode(String macAddress, int mode) {
            // The mode is written unclamped here, unlike ControlState.setDisplayMode which limits
            // it to 1 through 4; DISPLAY_MODE_CO2 (3) gives {"1":16,"25":3}.
            ControlCommand command = new ControlCommand(ControlCommand.DISPLAY_MODE, macAddress);
            String cmd = quote(Key.KEY_CMD) + ":" + ControlCommand.DISPLAY_MODE;
            String displayMode = quote(Key.KEY_DISPLAY_MODE) + ":" + mode;
            command.commandString = "{" + cmd + "," + displayMode + "}";
            return command;
        }


        /**
         * 핑을 보내수 있는 명령어를 생성한다.<br>
         * 호스트가 온라인인지 아닌지를 확인한다.<br>
         *
         * @param macAddress 맥 주소
         * @return 커맨드
         */
        public static ControlCommand buildPing(String macAddress) {
            // Command-only request; PING = 17 gives {"1":17}.
            ControlCommand command = new ControlCommand(ControlCommand.PING, macAddress);
            String cmd = quote(Key.KEY_CMD) + ":" + ControlCommand.PING;
            command.commandString = "{" + cmd + "}";
            return command;
        }
    }

    /**
     * 키 목록
     */
    public static class Key {
        /**
         * JSON keys are decimal strings; the builders wrap them with quote so, for example,
         * KEY_CMD appears as "1" in the text.
         */
        public static final String KEY_CMD = "1";
        public static final String KEY_POWER = "2";
        public static final String KEY_MODE = "3";
        public static final String KEY_SHUTDOWN_TIME = "4";
        public static final String KEY_LIGHT_LEVEL = "5";
        public static final String KEY_PLASMA = "6";
        public static final String KEY_KIDS_LOCK = "7";
        public static final String KEY_FILTER_CHECK = "8";
        public static final String KEY_PM10 = "9";
        public static final String KEY_PM2 = "10";
        public static final String KEY_PM1 = "11";
        public static final String KEY_CO2 = "12";
        public static final String KEY_TEMPERATURE = "13";
        public static final String KEY_HUMIDITY = "14";
        public static final String KEY_VOC = "15";
        public static final String KEY_FIRMWARE_VER = "16";
        public static final String KEY_FIRMWARE_URL = "17";
        public static final String KEY_ERROR = "18";
        public static final String KEY_CONTROL_STATES = "19";
        public static final String KEY_SENSOR_VALUES = "20";
        public static final String KEY_AIR_MEASURE = "22";
        public static final String KEY_FILTER_USED_TIME_POWER = "23";
        public static final String KEY_FILTER_USED_TIME_MOTOR = "24";
        public static final String KEY_DISPLAY_MODE = "25";
        public static final String KEY_SMELL = "26";
        public static final String KEY_TOTAL_AIR_QUALITY = "27";
        public static final String KEY_PRODUCT_MODEL = "28";

        public static final String KEY_LIGHT_MODE = "21";
        public static final String KEY_DEBUG_HOST_CONNECTED = "98";
        public static final String KEY_DEBUG_TOPIC = "99";
        public static final String KEY_DEBUG_LOCAL_IP = "97";
    }

    /**
     * 추가 정보
     */
    public static class DebugInfo {
        /**
         * Plain holder with public fields and matching accessors; nothing in this class fills it
         * from JSON.
         */
        public boolean hostConnected = false; // 호스트 연결 상태 (MQTT 프로토콜에 따름)
        public String topic = null; // MQTT 토픽
        public String ipAddress = null; // 호스트의 현재 IP 주소

        public boolean isHostConnected() {
            return hostConnected;
        }

        public void setHostConnected(boolean hostConnected) {
            this.hostConnected = hostConnected;
        }

        public String getTopic() {
            return topic;
        }

        public void setTopic(String topic) {
            this.topic = topic;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public void setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
        }

        @Override
        public String toString() {
            return "Debug{" +
                    "hostConnected=" + hostConnected +
                    ", topic='" + topic + '\'' +
                    ", ipAddress='" + ipAddress + '\'' +
                    '}';
        }
    }

    /**
     * 사용자에게 보여주는 기기 정보 및 상태 정보
     */
    public static class DeviceState {
        /**
         * controlState and sensorState start null, so code reading a DeviceState must check them
         * before use until the setters run.
         */
        public String productModel = null; // 모델명
        public int firmwareVersion = 0; // 펌웨어 버전
        public ControlState controlState = null; // 제어 상태
        public SensorState sensorState = null; // 센서 값


        @Override
        public String toString() {
            return "DeviceState{" +
                    "productModel='" + productModel + '\'' +
                    ", firmwareVersion=" + firmwareVersion +
                    ", controlState=" + controlState +
                    ", sensorState=" + sensorState +
                    '}';
        }

        public String getProductModel() {
            return productModel;
        }

        public void setProductModel(String productModel) {
            this.productModel = productModel;
        }

        public int getFirmwareVersion() {
            return firmwareVersion;
        }

        public void setFirmwareVersion(int firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
        }

        public ControlState getControlState() {
            return controlState;
        }

        public void setControlState(ControlState controlState) {
            this.controlState = controlState;
        }

        public SensorState getSensorState() {
            return sensorState;
        }

        public void setSensorState(SensorState sensorState) {
            this.sensorState = sensorState;
        }
    }

    /**
     * 센서 값
     */
    public static class SensorState {
        /**
         * Particle and gas values are ints while temperature and humidity are doubles; every field
         * starts at zero.
         */
        public int pm10 = 0; // 미세먼지 10
        public int pm2 = 0; // 미세먼지 2.5
        public int pm1 = 0; // 미세먼지 1
        public int co2 = 0; // 이산화탄소
        public double temperature = 0.0f; // 온도
        public double humidity = 0.0f; // 습도
        public int smell = 0; // 냄새
        public int totalAirQuality = 0; //전체 공기질 지수

        @Override
        public String toString() {
            return "SensorState{" +
                    "pm10=" + pm10 +
                    ", pm2=" + pm2 +
                    ", pm1=" + pm1 +
                    ", co2=" + co2 +
                    ", temperature=" + temperature +
                    ", humidity=" + humidity +
                    ", smell=" + smell +
                    ", totalAirQuality=" + totalAirQuality +
                    '}';
        }

        public int getPm10() {
            return pm10;
        }

        public void setPm10(int pm10) {
            this.pm10 = pm10;
        }

        public int getPm2() {
            return pm2;
        }

        public void setPm2(int pm2) {
            this.pm2 = pm2;
        }

        public int getPm1() {
            return pm1;
        }

        public void setPm1(int pm1) {
            this.pm1 = pm1;
        }

        public int getCo2() {
            return co2;
        }

        public void setCo2(int co2) {
            this.co2 = co2;
        }

        public double getTemperature() {
            return temperature;
        }

        public void setTemperature(double temperature) {
            this.temperature = temperature;
        }

        public double getHumidity() {
            return humidity;
        }

        public void setHumidity(double humidity) {
            this.humidity = humidity;
        }

        public int getSmell() {
            return smell;
        }

        public void setSmell(int smell) {
            this.smell = smell;
        }

        public int getTotalAirQuality() {
            return totalAirQuality;
        }

        public void setTotalAirQuality(int totalAirQuality) {
            this.totalAirQuality = totalAirQuality;
        }
    }

    /**
     * 제어 상태<br>
     */
    public static class ControlState {
        /**
         * The mode field below has no initializer, so a new ControlState starts at 0, which is
         * MODE_INVALID.
         */
        public static final int MODE_INVALID = 0; // 모드가 오지 않음. 전원 OFF
        public static final int MODE_SLEEP = 1;
        public static final int MODE_TURBO = 2;
        public static final int MODE_AUTO = 3;
        public static final int MODE_AI = 4;
        public static final int MODE_AIR_VOLUME_1 = 5;
        public static final int MODE_AIR_VOLUME_2 = 6;
        public static final int MODE_AIR_VOLUME_3 = 7;

        /**
         * LIGHT_CLEANLINESS and LIGHT_WHITE also serve as the off and on wire values through
         * ControlCommand.toInt, so changing them changes power and plasma commands too.
         */
        public static final int LIGHT_CLEANLINESS = 1; // 클리니스
        public static final int LIGHT_WHITE = 2;
        public static final int LIGHT_RED = 3;
        public static final int LIGHT_ORANGE = 4;
        public static final int LIGHT_YELLOW = 5;
        public static final int LIGHT_GREEN = 6;
        public static final int LIGHT_BLUE = 7;
        public static final int LIGHT_NAVY = 8; // 남색
        public static final int LIGHT_PURPLE = 9;
        public static final int LIGHT_THERAPY_LAST_USED = 10; // 테라피모드_직전사용

        /**
         * Used-time limits shared by isFilterExpired and getFilterPerformancePercent; the power
         * counter is checked against 8000 and the motor counter against 3000.
         */
        public static final int FILTER_LIFE_TIME_POWER_MAX = 8000; // 전기 수명
        public static final int FILTER_LIFE_TIME_MOTOR_MAX = 3000; // 모터 수명

        /**
         * The display modes form the range 1 through 4 that setDisplayMode clamps to.
         */
        public static final int DISPLAY_MODE_TEMPERATURE_HUMIDITY = 1;
        public static final int DISPLAY_MODE_DUST = 2;
        public static final int DISPLAY_MODE_CO2 = 3;
        public static final int DISPLAY_MODE_OFF = 4;

        public boolean powerOn = false; // 전원 켜짐 여부
        public int mode; // 모드
        public int shutdownTimeMins = 0; // 예약 종료 시간 (분단위)
        public int lightLevel = 0; // 광원 레벨(광량)
        public int lightMode = LIGHT_CLEANLINESS; // 광원 색 표현
        /**
         * Both counters start at their limits, so a new ControlState reports isFilterExpired()
         * true and a performance of 0 percent until real values are set.
         */
        public int filterUsedTimePower = FILTER_LIFE_TIME_POWER_MAX; // 현재 전기 필터 사용 시간
        public int filterUsedTimeMotor = FILTER_LIFE_TIME_MOTOR_MAX; // 현재 모터 필터 시용 시간
        public int displayMode = DISPLAY_MODE_TEMPERATURE_HUMIDITY; // 디스플레이 모드
        public boolean airMeasure = false; // 공기질 측정 알림 여부

        public boolean plasmaOn = false;
        public boolean kidsLock = false;

        public boolean isPowerOn() {
            return powerOn;
        }

        public void setPowerOn(boolean power) {
            powerOn = power;
        }

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public int getShutdownTimeMins() {
            return shutdownTimeMins;
        }

        public void setShutdownTimeMins(int shutdownTimeMins) {
            this.shutdownTimeMins = shutdownTimeMins;
        }

        public int getLightLevel() {
            return lightLevel;
        }

        public void setLightLevel(int lightLevel) {
            this.lightLevel = lightLevel;
        }

        public int getLightMode() {
            return lightMode;
        }

        public void setLightMode(int lightMode) {
            this.lightMode = lightMode;
        }

        public boolean isPlasmaOn() {
            return plasmaOn;
        }

        public void setPlasmaOn(boolean plasmaOn) {
            this.plasmaOn = plasmaOn;
        }

        public boolean isKidsLock() {
            return kidsLock;
        }

        public void setKidsLock(boolean kidsLock) {
            this.kidsLock = kidsLock;
        }

        public int getFilterUsedTimePower() {
            return filterUsedTimePower;
        }

        public void setFilterUsedTimePower(int filterUsedTimePower) {
            this.filterUsedTimePower = filterUsedTimePower;
        }

        public int getFilterUsedTimeMotor() {
            return filterUsedTimeMotor;
        }

        public void setFilterUsedTimeMotor(int filterUsedTimeMotor) {
            this.filterUsedTimeMotor = filterUsedTimeMotor;
        }

        /**
         * True when either counter has reached its limit; for example motor 3000 with power 100 is
         * expired, while motor 2999 with power 7999 is not.
         */
        public boolean isFilterExpired() {
            return !((filterUsedTimeMotor < FILTER_LIFE_TIME_MOTOR_MAX) &&
                    (filterUsedTimePower < FILTER_LIFE_TIME_POWER_MAX));
        }

        /**
         * Returns the smaller of the two remaining-life percentages, so the more used part of the
         * filter decides the result.
         */
        public int getFilterPerformancePercent() {
            Trace.d("filterUsedTimePower:" + filterUsedTimePower);
            Trace.d("filterUsedTimeMotor:" + filterUsedTimeMotor);
            // Multiplies by 100 before the integer division to keep whole percents; power 2000
            // gives (6000 * 100) / 8000 = 75 and motor 1500 gives (1500 * 100) / 3000 = 50.
            // Counters past the limit give negative values, such as power 9000 giving -12.
            int powerPercent = ((FILTER_LIFE_TIME_POWER_MAX - filterUsedTimePower) * 100)/FILTER_LIFE_TIME_POWER_MAX;
            int motorPercent = ((FILTER_LIFE_TIME_MOTOR_MAX - filterUsedTimeMotor) * 100)/FILTER_LIFE_TIME_MOTOR_MAX;

            // With the example above, min(75, 50) returns 50.
            return Math.min(powerPercent, motorPercent);
        }

        public int getDisplayMode() {
            return displayMode;
        }

        public void setDisplayMode(int displayMode) {
            Trace.d("displayMode:" + displayMode);
            // Clamps into 1 through 4 instead of rejecting: 0 becomes
            // DISPLAY_MODE_TEMPERATURE_HUMIDITY (1), 9 becomes DISPLAY_MODE_OFF (4), and 3 is
            // kept.
            if (displayMode < DISPLAY_MODE_TEMPERATURE_HUMIDITY) this.displayMode = DISPLAY_MODE_TEMPERATURE_HUMIDITY;
            else if (displayMode > DISPLAY_MODE_OFF) this.displayMode = DISPLAY_MODE_OFF;
            else this.displayMode = displayMode;
        }

        public boolean isAirMeasure() {
            return airMeasure;
        }

        public void setAirMeasure(boolean airMeasure) {
            this.airMeasure = airMeasure;
        }

        @Override
        public String toString() {
            return "ControlState{" +
                    "powerOn=" + powerOn +
                    ", mode=" + mode +
                    ", shutdownTimeMins=" + shutdownTimeMins +
                    ", lightLevel=" + lightLevel +
                    ", lightMode=" + lightMode +
                    ", filterUsedTimePower=" + filterUsedTimePower +
                    ", filterUsedTimeMotor=" + filterUsedTimeMotor +
                    ", displayMode=" + displayMode +
                    ", airMeasure=" + airMeasure +
                    ", plasmaOn=" + plasmaOn +
                    ", kidsLock=" + kidsLock +
                    '}';
        }
    }


    /**
     * 지역 날씨 정보
     */
    public static class RegionWeather {
        /**
         * Short JSON keys for a weather object; they are separate from the numeric device keys in
         * Key.
         */
        private static final String KEY_SKY = "sky";
        private static final String KEY_RAIN = "rain";
        private static final String KEY_TEMP = "temp";
        private static final String KEY_HUMIDITY = "humi";
        private static final String KEY_PM10 = "pm10";
        private static final String KEY_PM25 = "pm25";
        private static final String KEY_TOTAL_AIR_GRADE = "khaig";
        /**
         * Fields are package-private and not set by any constructor, so absent JSON keys leave
         * them at 0 or 0.0.
         */
        int sky; // 하늘 상태
        int rain; // 비 여부
        double temperature; // 날씨
        double humidity; // 습도
        int pm10; // 미세먼지
        int pm2;
        int totalAirGrade; // 통합대기환경지수

        /**
         * Reads each known field only when its key is present, so a partial object still yields a
         * RegionWeather with the missing fields at zero.
         */
        public static RegionWeather from(JSONObject jsonObject) {
            if (jsonObject != null) {
                RegionWeather weather = new RegionWeather();

                try {
                    // has() is true for a key holding JSON null, and getInt then throws
                    // JSONException, which makes the whole call return null rather than skip the
                    // field.
                    if (jsonObject.has(KEY_SKY)) {
                        weather.setSky(jsonObject.getInt(KEY_SKY));
                    }

                    if (jsonObject.has(KEY_RAIN)) {
                        weather.setRain(jsonObject.getInt(KEY_RAIN));
                    }

                    if (jsonObject.has(KEY_TEMP)) {
                        weather.setTemperature(jsonObject.getDouble(KEY_TEMP));
                    }

                    if (jsonObject.has(KEY_HUMIDITY)) {
                        weather.setHumidity(jsonObject.getDouble(KEY_HUMIDITY));
                    }

                    if (jsonObject.has(KEY_PM10)) {
                        weather.setPm10(jsonObject.getInt(KEY_PM10));
                    }

                    if (jsonObject.has(KEY_PM25)) {
                        weather.setPm2(jsonObject.getInt(KEY_PM25));
                    }

                    if (jsonObject.has(KEY_TOTAL_AIR_GRADE)) {
                        weather.setTotalAirGrade(jsonObject.getInt(KEY_TOTAL_AIR_GRADE));
                    }

                    // Reached only when every present field was read without error.
                    return weather;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Returned both for null input and after a caught JSONException, so callers cannot
            // tell the two cases apart.
            return null;
        }

        public int getSky() {
            return sky;
        }

        public void setSky(int sky) {
            this.sky = sky;
        }

        public int getRain() {
            return rain;
        }

        public void setRain(int rain) {
            this.rain = rain;
        }

        public double getTemperature() {
            return temperature;
        }

        public void setTemperature(double temperature) {
            this.temperature = temperature;
        }

        public double getHumidity() {
            return humidity;
        }

        public void setHumidity(double humidity) {
            this.humidity = humidity;
        }

        public int getPm10() {
            return pm10;
        }

        public void setPm10(int pm10) {
            this.pm10 = pm10;
        }

        public int getPm2() {
            return pm2;
        }

        public void setPm2(int pm2) {
            this.pm2 = pm2;
        }

        public int getTotalAirGrade() {
            return totalAirGrade;
        }

        public void setTotalAirGrade(int totalAirGrade) {
            this.totalAirGrade = totalAirGrade;
        }

        @Override
        public String toString() {
            return "RegionWeather{" +
                    "sky=" + sky +
                    ", rain=" + rain +
                    ", temperature=" + temperature +
                    ", humidity=" + humidity +
                    ", pm10=" + pm10 +
                    ", pm2=" + pm2 +
                    ", totalAirGrade=" + totalAirGrade +
                    '}';
        }
    }

    /**
     * 읍면동 정보
     */
    public static class UpMyeonDong {
        /**
         * Fields are package-private; lat and lng default to 0 and nx and ny to 0 until set.
         */
        String name; // 이름
        int id; // 아이디
        String airStationName; // 공기 정보 받기 위한 측정소 이름
        int nx; // 기상청 격자 X 위치
        int ny; // 기상정 격자 Y 위치
        double lat; // 위도
        double lng; // 경도

        /**
         * 생성자
         */
        public UpMyeonDong() {
            // Sets each field to the same value Java would give by default, so this constructor
            // and the two-argument one start from the same empty state.
            name = null;
            id = 0;
            airStationName = null;
            nx = 0;
            ny = 0;
            lat = 0;
            lng = 0;
        }

        /**
         * 생성자
         *
         * @param name 이름
         * @param id   아이디
         */
        public UpMyeonDong(String name, int id) {
            // Calls Object's constructor rather than the no-argument one above; the fields it
            // leaves alone still hold null or 0 by Java defaults.
            super();
            this.name = name;
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAirStationName() {
            return airStationName;
        }

        public void setAirStationName(String airStationName) {
            this.airStationName = airStationName;
        }

        public int getNx() {
            return nx;
        }

        public void setNx(int nx) {
            this.nx = nx;
        }

        public int getNy() {
            return ny;
        }

        public void setNy(int ny) {
            this.ny = ny;
        }

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLng() {
            return lng;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }



        @Override
        public String toString() {
            return "UpMyeonDong{" +
                    "name='" + name + '\'' +
                    ", id='" + id + '\'' +
                    ", airStationName='" + airStationName + '\'' +
                    ", nx=" + nx +
                    ", ny=" + ny +
                    ", lat=" + lat +
                    ", lng=" + lng +
                    '}';
        }
    }
    /**
     * 시군구
     */
    public static class SiGunGu {
        /**
         * items is created empty and is never null; the add methods are the ones that keep ids
         * unique within it.
         */
        String name = null; // 이름
        int id = 0; // 숫자형 아이디
        ArrayList<UpMyeonDong> items = new ArrayList<>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        /**
         * Returns the list itself, so changes made through it skip the duplicate-id check in add.
         */
        public ArrayList<UpMyeonDong> getItems() {
            return items;
        }

        /**
         * Ignores null and ignores any entry whose id is already present, without reporting either
         * case; the check is a linear scan of items.
         */
        public void add(UpMyeonDong upMyeonDong) {
            if (upMyeonDong == null) return;

            for (UpMyeonDong dong : items) {
                if (dong.getId() == upMyeonDong.getId()) return;
            }

            items.add(upMyeonDong);
        }

        /**
         * Picks the smallest positive id not yet used and overwrites the entry's own id; with ids
         * {1, 2, 4} the loop tries 1, 2 and 3 and assigns 3. Zero is never assigned because
         * counting starts at 1.
         */
        public void addByAutoId(UpMyeonDong upMyeonDong) {
            if (upMyeonDong == null) return;
            int id = 0;
            do {
                id += 1;
            }
            while (hasId(id));

            upMyeonDong.setId(id);
            items.add(upMyeonDong);
        }

        /**
         * Linear scan by id; addByAutoId calls it once per candidate, so filling n entries this
         * way costs on the order of n squared comparisons.
         */
        public boolean hasId(int id) {
            for (UpMyeonDong dong : items) {
                if (dong.getId() == id) return true;
            }

            return false;
        }

        /**
         * Same as getItems().size().
         */
        public int getCount() {
            return items.size();
        }
    }

    /**
     * 도 또는 특별시, 광역시
     */
    public static class SiDo {
        String name = null; // 이름
        int id = 0; // 숫자형 아이디
        ArrayList<SiGunGu> items = new ArrayList<>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        /**
         * Returns the list itself, so changes made through it skip the duplicate-id check in add.
         */
        public ArrayList<SiGunGu> getItems() {
            return items;
        }

        /**
         * Same rule as SiGunGu.add: null and duplicate ids are dropped silently.
         */
        public void add(SiGunGu siGunGu) {
            if (siGunGu == null) return;

            for (SiGunGu gun : items) {
                if (gun.getId() == siGunGu.getId()) return;
            }

            items.add(siGunGu);
        }

        /**
         * Same search as SiGunGu.addByAutoId; with ids {2, 3} the first free id 1 is assigned.
         */
        public void addByAutoId(SiGunGu siGunGu) {
            if (siGunGu == null) return;
            int id = 0;
            do {
                id += 1;
            }
            while (hasId(id));

            siGunGu.setId(id);
            items.add(siGunGu);
        }

        /**
         * Linear scan by id, called once per candidate from addByAutoId.
         */
        public boolean hasId(int id) {
            for (SiGunGu siGunGu : items) {
                if (siGunGu.getId() == id) return true;
            }

            return false;
        }

        public int getCount() {
            return items.size();
        }
    }

    /**
     * FAQ 항목.<br>
     * <p>
     * * QnA 리스트
     */
    public static class FaqItem {
        /**
         * KEY_ROOT is public so callers can check for the "faqs" array themselves; the other keys
         * are used only by the parsers here.
         */
        public static final String KEY_ROOT = "faqs";
        private static final String KEY_CATEGORY = "category";
        private static final String KEY_SYMPTOM = "symptom";
        private static final String KEY_QNAS = "qnas";
        private static final String KEY_QUESTION = "question";
        private static final String KEY_ANSWERS = "answers";

        /**
         * Returns null rather than an empty list when the input is null, lacks "faqs", holds JSON
         * null there, or holds an empty array.
         */
        public static ArrayList<FaqItem> listFrom(JSONObject jsonObject) {
            if (jsonObject != null && jsonObject.has(KEY_ROOT)) {
                if (!jsonObject.isNull(KEY_ROOT)) {
                    JSONArray faqs;
                    try {
                        faqs = jsonObject.getJSONArray(KEY_ROOT);
                        // An array with entries produces a list, which can still be empty if every
                        // entry parsed to null.
                        if (faqs != null && faqs.length() > 0) {
                            ArrayList<FaqItem> itemArrayList = new ArrayList<>();

                            int count = faqs.length();
                            for (int i = 0; i < count; i++) {
                                // Entries that from() rejects are skipped, but a JSONException
                                // from getJSONObject ends the loop and the method returns null
                                // instead of the partial list.
                                FaqItem faqItem = from(faqs.getJSONObject(i));
                                if (faqItem != null) {
                                    itemArrayList.add(faqItem);
                                }
                            }

                            return itemArrayList;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        /**
         * category, symptom and the qnas array are required; a missing one throws JSONException,
         * which is caught, and null is returned.
         */
        public static FaqItem from(JSONObject jsonObject) {
            if (jsonObject != null) {
                try {
                    String category = jsonObject.getString(KEY_CATEGORY);
                    String symptom = jsonObject.getString(KEY_SYMPTOM);

                    JSONArray qnaArray = jsonObject.getJSONArray(KEY_QNAS);
                    // An empty qnas array also yields null, so every FaqItem built here has at
                    // least one QnA.
                    if (qnaArray != null && qnaArray.length() > 0) {
                        JSONObject qnaObj;
                        ArrayList<QnA> qnas = new ArrayList<>();
                        int count = qnaArray.length();
                        for (int i = 0; i < count; i++) {
                            qnaObj = qnaArray.getJSONObject(i);
                            // 질문은 필수
                            String question = qnaObj.getString(KEY_QUESTION);
                            // 답변은 선택
                            ArrayList<String> answers = null;
                            // Answers are optional: a missing key, a JSON null or an empty array
                            // all leave answers null rather than an empty list.
                            if (qnaObj.has(KEY_ANSWERS) && !qnaObj.isNull(KEY_ANSWERS)) {
                                JSONArray answerArray = qnaObj.getJSONArray(KEY_ANSWERS);
                                if (answerArray != null && answerArray.length() > 0) {
                                    answers = new ArrayList<>();
                                    int aCount = answerArray.length();
                                    for (int j = 0; j < aCount; j++) {
                                        // 각 답변을 추가한다.
                                        answers.add(answerArray.getString(j));
                                    }
                                }
                            }

                            // Each QnA gets the question and possibly null answers; a bad entry
                            // anywhere in qnas discards the whole item through the catch.
                            qnas.add(new QnA(question, answers));
                        }

                        return new FaqItem(category, symptom, qnas);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        private String category; // 카테고리
        private String symptom; // 증상
        private ArrayList<QnA> qnas; // QnA 리스트

        /**
         * Stores the list reference as passed, so later changes through getQnas, addQna or
         * removeQna act on that list.
         */
        public FaqItem(String category, String symptom, ArrayList<QnA> qnas) {
            this.category = category;
            this.symptom = symptom;
            this.qnas = qnas;
        }

        /**
         * Creates the list on first use, so an item built with null qnas can still take entries;
         * duplicates are allowed here, unlike QnA.addAnswer.
         */
        public void addQna(QnA qna) {
            if (qnas == null) qnas = new ArrayList<>();

            qnas.add(qna);
        }

        /**
         * Removes the first equal entry and does nothing when qnas is null.
         */
        public void removeQna(QnA qna) {
            if (qnas != null) qnas.remove(qna);
        }

        public String getCategory() {
            return category;
        }

        public String getSymptom() {
            return symptom;
        }

        public ArrayList<QnA>  getQnas() {
            return qnas;
        }

        /**
         * QnA
         */
        public static class QnA {
            String question;
            ArrayList<String> answers;

            /**
             * answers may be null; addAnswer creates the list when it is needed.
             */
            public QnA(String question, ArrayList<String> answers) {
                this.question = question;
                this.answers = answers;
            }

            /**
             * Creates the list lazily and skips an answer already present by equals, so adding "A"
             * twice keeps one "A".
             */
            public void addAnswer(String answer) {
                if (answers == null) answers = new ArrayList<>();

                if (!answers.contains(answer)) answers.add(answer);
            }

            /**
             * Removes the first equal answer and does nothing when the list is null.
             */
            public void removeAnswer(String answer) {
                if (answers!= null) answers.remove(answer);
            }

            public String getQuestion() {
                return question;
            }

            public ArrayList<String> getAnswers() {
                return answers;
            }
        }
    }

    /**
     * 매뉴얼 항목.<br>
     */
    public static class ManualItem {
        public static final String KEY_ROOT = "manuals";
        private static final String KEY_TITLE = "title";
        private static final String KEY_CONTENT = "content";
        private static final String KEY_SUB_CONTENTS = "subContents";

        /**
         * Same contract as FaqItem.listFrom: null for a missing, null or empty "manuals" array and
         * for any JSONException, otherwise the entries that parsed.
         */
        public static ArrayList<ManualItem> listFrom(JSONObject jsonObject) {
            if (jsonObject != null && jsonObject.has(KEY_ROOT)) {
                if (!jsonObject.isNull(KEY_ROOT)) {
                    JSONArray manuals;
                    try {
                        manuals = jsonObject.getJSONArray(KEY_ROOT);
                        if (manuals != null && manuals.length() > 0) {
                            ArrayList<ManualItem> itemArrayList = new ArrayList<>();

                            int count = manuals.length();
                            for (int i = 0; i < count; i++) {
                                ManualItem manualItem = from(manuals.getJSONObject(i));
                                if (manualItem != null) {
                                    itemArrayList.add(manualItem);
                                }
                            }

                            return itemArrayList;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        /**
         * title and content are required and throw JSONException when absent, which gives null;
         * subContents is optional.
         */
        public static ManualItem from(JSONObject manualObj) {
            if (manualObj != null) {
                try {
                    String title = manualObj.getString(KEY_TITLE);
                    String mainContent = manualObj.getString(KEY_CONTENT);

                    ManualItem manualItem = new ManualItem(title, mainContent);

                    // A missing, null or empty subContents array leaves subContents null, which
                    // hasSubContents reports as false.
                    if (manualObj.has(KEY_SUB_CONTENTS) && !manualObj.isNull(KEY_SUB_CONTENTS)) {
                        JSONArray subContentsArray = manualObj.getJSONArray(KEY_SUB_CONTENTS);
                        if (subContentsArray != null && subContentsArray.length() > 0) {
                            ArrayList<String> subContents = new ArrayList<>();
                            int count = subContentsArray.length();
                            for (int i = 0; i < count; i++) {
                                subContents.add(subContentsArray.getString(i));
                            }

                            manualItem.setSubContents(subContents);
                        }
                    }

                    // Returned even without sub contents, unlike FaqItem which needs at least one
                    // QnA.
                    return manualItem;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        private String title; // 항목 제목
        private String mainContent; // 메인 내용
        private ArrayList<String> subContents; // 서브 내용(Optional)

        public ManualItem(String title, String mainContent) {
            this.title = title;
            this.mainContent = mainContent;
            this.subContents = null;
        }

        public String getTitle() {
            return title;
        }

        public String getMainContent() {
            return mainContent;
        }

        public ArrayList<String> getSubContents() {
            return subContents;
        }

        public void setSubContents(ArrayList<String> subContents) {
            this.subContents = subContents;
        }

        /**
         * Treats null and an empty list alike, so callers need only this check before reading
         * getSubContents.
         */
        public boolean hasSubContents() {
            return subContents != null && subContents.size() > 0;
        }

        @Override
        public String toString() {
            return "ManualItem{" +
                    "title='" + title + '\'' +
                    ", mainContent='" + mainContent + '\'' +
                    ", subContents=" + subContents +
                    '}';
        }
    }

    /**
     * 비디오 동영상 정보
     */
    public static class VideoGuideItem {
        public static final String KEY_ROOT = "videos";
        private static final String KEY_VIDEO_ID = "videoId";
        private static final String KEY_DATE = "date";
        private static final String KEY_TITLE = "title";
        private static final String KEY_PLAY_TIME = "playTime";

        /**
         * All four fields are required strings; any one missing throws JSONException, which gives
         * null.
         */
        public static VideoGuideItem from(JSONObject jsonObject) {
            if (jsonObject != null) {
                try {
                    String title = jsonObject.getString(KEY_TITLE);
                    String date = jsonObject.getString(KEY_DATE);
                    String videoId = jsonObject.getString(KEY_VIDEO_ID);
                    String playTime = jsonObject.getString(KEY_PLAY_TIME);

                    return new VideoGuideItem(title, date, videoId, playTime);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Same contract as the other listFrom methods: null for a missing, null or empty "videos"
         * array or any JSONException, otherwise the entries that parsed.
         */
        public static ArrayList<VideoGuideItem> listFrom(JSONObject jsonObject) {
            if (jsonObject != null && jsonObject.has(KEY_ROOT)) {
                if (!jsonObject.isNull(KEY_ROOT)) {
                    JSONArray videos;
                    try {
                        videos = jsonObject.getJSONArray(KEY_ROOT);
                        if (videos != null && videos.length() > 0) {
                            ArrayList<VideoGuideItem> itemArrayList = new ArrayList<>();

                            int count = videos.length();
                            for (int i = 0; i < count; i++) {
                                VideoGuideItem videoItem = from(videos.getJSONObject(i));
                                if (videoItem != null) {
                                    itemArrayList.add(videoItem);
                                }
                            }

                            return itemArrayList;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        private String videoId; // 비디오 아이디
        private String date; // 날짜
        private String title; // 제목
        private String playTime; // 재생 시간

        public VideoGuideItem(String title, String date, String videoId, String playTime) {
            this.title = title;
            this.date = date;
            this.videoId = videoId;
            this.playTime = playTime;
        }

        public String getDate() {
            return date;
        }

        public String getTitle() {
            return title;
        }

        public String getVideoId() {
            return videoId;
        }

        public String getPlayTime() {
            return playTime;
        }

        @Override
        public String toString() {
            return "VideoGuideItem{" +
                    "videoId='" + videoId + '\'' +
                    ", date='" + date + '\'' +
                    ", title='" + title + '\'' +
                    ", playTime='" + playTime + '\'' +
                    '}';
        }
    }

    /**
     * 디바이스 센서 히스토리
     */
    public static class SensorHistory {
        public static final int TYPE_YESTERDAY = 1;
        public static final int TYPE_TODAY = 2;
        public static final int TYPE_WEEK = 7;
        public static final int TYPE_MONTH = 30;

        /**
         * Short JSON keys for a history record; they are separate from the numeric device keys in
         * Key.
         */
        public static final String KEY_PM10 = "pm10";
        public static final String KEY_PM2 = "pm25";
        public static final String KEY_PM1 = "pm1";
        public static final String KEY_CO2 = "co2";
        public static final String KEY_TEMPERATURE = "temp";
        public static final String KEY_HUMIDITY = "hu";
        public static final String KEY_BASE_DATE = "bd";
        public static final String KEY_SAVED_HOUR = "sh";
        public static final String KEY_AIR_QUALITY = "aq";

        /**
         * Each field is read only when its key exists and is not JSON null, so absent or null
         * values keep the defaults set by init().
         */
        public static SensorHistory from(JSONObject jsonObject) {
            // Logs before the null check, so a null argument is logged as null and then returns
            // null.
            Trace.d("jsonObject:" + jsonObject);

            if (jsonObject != null) {
                SensorHistory history = new SensorHistory();

                try {
                    if (jsonObject.has(KEY_BASE_DATE) && !jsonObject.isNull(KEY_BASE_DATE)) {
                        history.setDate(jsonObject.getString(KEY_BASE_DATE));
                    }
                    if (jsonObject.has(KEY_SAVED_HOUR) && !jsonObject.isNull(KEY_SAVED_HOUR)) {
                        history.setSavedHour(jsonObject.getInt(KEY_SAVED_HOUR));
                    }
                    if (jsonObject.has(KEY_HUMIDITY) && !jsonObject.isNull(KEY_HUMIDITY)) {
                        history.setHumidity(jsonObject.getDouble(KEY_HUMIDITY));
                    }
                    if (jsonObject.has(KEY_TEMPERATURE) && !jsonObject.isNull(KEY_TEMPERATURE)) {
                        history.setTemperature(jsonObject.getDouble(KEY_TEMPERATURE));
                    }
                    if (jsonObject.has(KEY_CO2) && !jsonObject.isNull(KEY_CO2)) {
                        // Sensor values are read as doubles here, while SensorState holds the same
                        // kinds of reading as ints.
                        history.setCo2(jsonObject.getDouble(KEY_CO2));
                    }
                    if (jsonObject.has(KEY_AIR_QUALITY) && !jsonObject.isNull(KEY_AIR_QUALITY)) {
                        history.setAirQuality(jsonObject.getDouble(KEY_AIR_QUALITY));
                    }
                    if (jsonObject.has(KEY_PM10) && !jsonObject.isNull(KEY_PM10)) {
                        history.setPm10(jsonObject.getDouble(KEY_PM10));
                    }
                    if (jsonObject.has(KEY_PM2) && !jsonObject.isNull(KEY_PM2)) {
                        history.setPm2(jsonObject.getDouble(KEY_PM2));
                    }
                    if (jsonObject.has(KEY_PM1) && !jsonObject.isNull(KEY_PM1)) {
                        history.setPm1(jsonObject.getDouble(KEY_PM1));
                    }

                    // A value of the wrong type throws JSONException and discards the whole
                    // record, returning null.
                    return history;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        // 기준 날짜
        public String date;
        // 해당 날짜 내 저장된 시간들
        public int savedHour;

        // 각 센서 값들
        public double pm10;
        public double pm2;
        public double pm1;
        public double co2;
        public double temperature;
        public double humidity;
        public double airQuality;

        /**
         * The constructor runs init() so every parse starts with null date and zeroed values.
         */
        public SensorHistory() {
            init();
        }

        /**
         * Sets the same values Java gives fields by default; it is private and called only from
         * the constructor.
         */
        private void init() {
            date = null;
            savedHour = 0;
            pm10 = 0.0;
            pm2 = 0.0;
            pm1 = 0.0;
            co2 = 0.0;
            temperature = 0.0;
            humidity = 0.0;
            airQuality = 0.0;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public int getSavedHour() {
            return savedHour;
        }

        public void setSavedHour(int savedHour) {
            this.savedHour = savedHour;
        }

        public double getPm10() {
            return pm10;
        }

        public void setPm10(double pm10) {
            this.pm10 = pm10;
        }

        public double getPm2() {
            return pm2;
        }

        public void setPm2(double pm2) {
            this.pm2 = pm2;
        }

        public double getPm1() {
            return pm1;
        }

        public void setPm1(double pm1) {
            this.pm1 = pm1;
        }

        public double getCo2() {
            return co2;
        }

        public void setCo2(double co2) {
            this.co2 = co2;
        }

        public double getTemperature() {
            return temperature;
        }

        public void setTemperature(double temperature) {
            this.temperature = temperature;
        }

        public double getHumidity() {
            return humidity;
        }

        public void setHumidity(double humidity) {
            this.humidity = humidity;
        }

        public double getAirQuality() {
            return airQuality;
        }

        public void setAirQuality(double airQuality) {
            this.airQuality = airQuality;
        }

        @Override
        public String toString() {
            return "SensorHistory{" +
                    "date='" + date + '\'' +
                    ", savedHour=" + savedHour +
                    ", pm10=" + pm10 +
                    ", pm2=" + pm2 +
                    ", pm1=" + pm1 +
                    ", co2=" + co2 +
                    ", temperature=" + temperature +
                    ", humidity=" + humidity +
                    ", airQuality=" + airQuality +
                    '}';
        }
    }
}
