/*
 * Fetches weather forecasts over HTTP and turns their XML into lists of plain value objects.
 * getDayWeather requests the short-term feed for a zone id and passes the body to parseDayWeather.
 * getWeekWeather requests the mid-term feed for a station id and passes the body, with a city
 * name, to parseWeekWeather. Each parser walks the document once with a pull parser and uses a few
 * local flags to decide whether a text event belongs to a field inside a data element, filling one
 * DayWeather or WeekWeather per data element. Results reach the caller only through the callback
 * interfaces, where null means the request did not succeed.
 */
package com.zenledex.lib.util;

import android.text.TextUtils;

import com.zenledex.lib.http.Http;
import com.zenledex.lib.http.HttpCallback;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WeatherUtil {

    /**
     * Zone id for getDayWeather; it is appended as a decimal number to the day-forecast URL
     * prefix.
     */
    public static final long ZONE_ID_KYEONGJU = 4713063000L;
    /**
     * The query string ends with the zone parameter, so getDayWeather builds the full URL by
     * concatenating the zone id onto it.
     */
    private static final String WEATHER_DAY_URL_PREFIX = "http://www.kma.go.kr/wid/queryDFSRSS.jsp?zone=";
    /**
     * Ends with the stnId parameter; getWeekWeather appends its province argument, one of the
     * PROVINCE_ values or any other int, to it.
     */
    private static final String WEATHER_WEEK_URL_PREFIX = "http://www.kma.go.kr/weather/forecast/mid-term-rss3.jsp?stnId=";

    /**
     * Station ids for getWeekWeather's province argument; the class only appends them to the
     * week-forecast URL and never checks that a value passed in is one of these.
     */
    public static final int PROVINCE_KYEONGBUK = 143;
    public static final int PROVINCE_KYEONGNAM = 159;
    public static final int PROVINCE_JEJU = 184;
    public static final int PROVINCE_KANGWONDO = 105;
    public static final int PROVINCE_JEONNAM = 156;
    public static final int PROVINCE_CHUNGBUK = 131;
    public static final int PROVINCE_CHUNGNAM = 133;
    public static final int PROVINCE_SEOUL_GYEONGGI = 109;
    public static final int PROVINCE_JEONBUK = 146;
    public static final int PROVINCE_ALL = 108;

    /**
     * Makes no request at all when callback is null, since there would be nowhere to deliver the
     * result. Otherwise onResult and onFailed each end in onWeatherReceived, with either a parsed
     * list or null.
     */
    public static void getDayWeather(final long zoneId, final DayWeatherCallback callback) {
        if (callback != null) {
            Http.get(WEATHER_DAY_URL_PREFIX + zoneId, new HttpCallback() {
                @Override
                public void onResult(int responseCode, String response) {
                    AppTrace.d("response:" + response);
                    // An OK response with a body gives its list. Non-OK codes and failed requests
                    // give null, so the caller learns that the request ended.
                    if (Http.isOkResponse(responseCode) && response != null) {
                        // An OK body that is not valid XML still yields a list, possibly empty,
                        // because parseDayWeather catches its own errors, so a caller can see an
                        // empty list rather than null.
                        ArrayList<DayWeather> dayWeathers = parseDayWeather(response);
                        callback.onWeatherReceived(dayWeathers);
                    } else {
                        // Also reached when the status is OK but the body is null.
                        callback.onWeatherReceived(null);
                    }
                }

                @Override
                public void onFailed() {
                    callback.onWeatherReceived(null);
                }
            });
        }
    }

    /**
     * Returns one DayWeather per closed data element, in document order. tagName holds the name of
     * the latest start or end tag, indata marks that a DayWeather is being filled, and intag is
     * true only between a start tag and the next end tag. As a result, whitespace text after a
     * closing tag is ignored, and text outside any data element never reaches the null dayWeather.
     * Never returns null: on any exception the stack trace is printed and the entries finished so
     * far are returned.
     */
    public static ArrayList<DayWeather> parseDayWeather(String rawXml) {
        ArrayList<DayWeather> dayWeathers = new ArrayList<DayWeather>();
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = parserFactory.newPullParser();
            xpp.setInput(new StringReader(rawXml));

            int eventType = xpp.getEventType();
            String tagName = "";
            boolean intag = false;
            boolean indata = false;

            DayWeather dayWeather = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = xpp.getName();
                    AppTrace.d("Open tagName:" + tagName);

                    // Fields of the new object stay at their defaults, 0 or null, for any child
                    // tag this data element lacks.
                    if (tagName.equals("data")) {
                        dayWeather = new DayWeather();
                        indata = true;
                    }

                    // Set for every start tag, not only known ones, so text directly inside an
                    // unknown child still enters the TEXT branch but matches no name and is
                    // dropped.
                    intag = true;
                } else if (indata && intag && eventType == XmlPullParser.TEXT) {
                    AppTrace.d("tagName:" + tagName + ", text:" + xpp.getText());
                    if (xpp.getText() != null) {
                        if (tagName.equals("hour")) {
                            // Text with any non-digit character, such as "-3", is skipped, and
                            // hour keeps its default of 0; a digit string too long for an int
                            // still reaches parseInt and throws.
                            if (TextUtils.isDigitsOnly(xpp.getText())) {
                                dayWeather.setHour(Integer.parseInt(xpp.getText()));
                            }
                        } else if (tagName.equals("day")) {
                            if (TextUtils.isDigitsOnly(xpp.getText())) {
                                dayWeather.setDayIndex(Integer.parseInt(xpp.getText()));
                            }
                        } else if (tagName.equals("temp")) {
                            // Unlike hour and day, these values are parsed without a check, so
                            // text such as "-" throws NumberFormatException. The catch below then
                            // ends the whole parse, and only the data elements already closed are
                            // returned.
                            dayWeather.setTemp(Float.parseFloat(xpp.getText()));
                        } else if (tagName.equals("tmx")) {
                            dayWeather.setTempMax(Float.parseFloat(xpp.getText()));
                        } else if (tagName.equals("tmn")) {
                            dayWeather.setTempMin(Float.parseFloat(xpp.getText()));
                        } else if (tagName.equals("sky")) {
                            dayWeather.setSkyCode(Integer.parseInt(xpp.getText()));
                        } else if (tagName.equals("pty")) {
                            dayWeather.setPrecipitationCode(Integer.parseInt(xpp.getText()));
                        } else if (tagName.equals("wfKor")) {
                            dayWeather.setWeatherKor(xpp.getText());
                        } else if (tagName.equals("wfEn")) {
                            dayWeather.setWeatherEn(xpp.getText());
                        } else if (tagName.equals("pop")) {
                            dayWeather.setRainRatio(Float.parseFloat(xpp.getText()));
                        } else if (tagName.equals("reh")) {
                            dayWeather.setHumidity(Float.parseFloat(xpp.getText()));
                        } else if (tagName.equals("r12")) {
                            dayWeather.setRainFall(Float.parseFloat(xpp.getText()));
                        } else if (tagName.equals("s12")) {
                            dayWeather.setSnowFall(Float.parseFloat(xpp.getText()));
                        } else if (tagName.equals("ws")) {
                            dayWeather.setWindSpeed(Float.parseFloat(xpp.getText()));
                        } else if (tagName.equals("wd")) {
                            dayWeather.setWindDirection(Integer.parseInt(xpp.getText()));
                        } else if (tagName.equals("wdKor")) {
                            dayWeather.setWindDirectionKor(xpp.getText());
                        } else if (tagName.equals("wdEn")) {
                            dayWeather.setWindDirectionEn(xpp.getText());
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    tagName = xpp.getName();
                    AppTrace.d("Close tagName:" + tagName);

                    // The null check covers a closing data tag with no matching opening one.
                    // Resetting dayWeather and indata keeps text between data elements out of the
                    // TEXT branch above.
                    if (tagName.equals("data") && dayWeather != null) {
                        dayWeathers.add(dayWeather);
                        dayWeather = null;
                        indata = false;
                    }

                    intag = false;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dayWeathers;
    }

    /**
     * Same delivery rules as getDayWeather. The request depends only on province; city is captured
     * for the parse and only selects which entries come back.
     */
    public static void getWeekWeather(final int province, final String city, final WeekWeatherCallback callback) {
        if (callback != null) {
            Http.get(WEATHER_WEEK_URL_PREFIX + province, new HttpCallback() {
                @Override
                public void onResult(int responseCode, String response) {
                    AppTrace.d("response:" + response);
                    if (Http.isOkResponse(responseCode) && response != null) {
                        ArrayList<WeekWeather> weekWeathers = parseWeekWeather(response, city);
                        callback.onWeatherReceived(weekWeathers);
                    } else {
                        callback.onWeatherReceived(null);
                    }
                }

                @Override
                public void onFailed() {
                    callback.onWeatherReceived(null);
                }
            });
        }
    }

    /**
     * Scans for the first city element whose text equals city exactly, case and whitespace
     * included, and returns a WeekWeather for each data element after it, stopping at the next
     * city start tag. If no city matches, or city is null, the result is empty. inCity, indata and
     * intag gate text events as the flags in parseDayWeather do, and inCity also keeps data
     * belonging to other cities from ever being read. Like parseDayWeather, it never returns null
     * and returns what it has gathered when an exception is thrown.
     */
    public static ArrayList<WeekWeather> parseWeekWeather(String rawXml, String city) {
        ArrayList<WeekWeather> weekWeathers = new ArrayList<WeekWeather>();
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = parserFactory.newPullParser();
            xpp.setInput(new StringReader(rawXml));

            int eventType = xpp.getEventType();
            String tagName = "";
            boolean inCity = false;
            boolean intag = false;
            boolean indata = false;

            WeekWeather weekWeather = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = xpp.getName();
                    // Once inside the matched city, a second city start tag means all its entries
                    // are done, so the method returns at once without reading the rest of the
                    // document.
                    if (inCity) {
                        if (tagName.equals("city")) {
                            AppTrace.d("another city started. return weekWeathers");
                            return weekWeathers;
                        } else if (tagName.equals("data")) {
                            AppTrace.d("dataStart");
                            weekWeather = new WeekWeather();
                            indata = true;
                        }
                    } else {
                        if (tagName.equals("city")) {
                            // Move to the city name text and compare it with the requested city
                            xpp.next();
                            // The loop's own next() further down advances again after this one, so
                            // the city text event is consumed here and never reaches the TEXT
                            // branch.
                            if (xpp.getText().equals(city)) {
                                AppTrace.d("cityFound");
                                inCity = true;
                            }
                        }
                    }

                    intag = true;
                } else if (inCity && indata && intag && eventType == XmlPullParser.TEXT) {
                    if (xpp.getText() != null) {
                        // tmEf text goes through WeekWeather.setDate(String), which parses it and,
                        // on failure, keeps the previous date instead of throwing.
                        if (tagName.equals("tmEf")) {
                            weekWeather.setDate(xpp.getText());
                        } else if (tagName.equals("wf")) {
                            weekWeather.setWeather(xpp.getText());
                        } else if (tagName.equals("tmn")) {
                            // Non-numeric tmn or tmx text throws and ends the parse through the
                            // catch below, keeping only entries already added.
                            weekWeather.setTempMin(Float.parseFloat(xpp.getText()));
                        } else if (tagName.equals("tmx")) {
                            weekWeather.setTempMax(Float.parseFloat(xpp.getText()));
                        } else if (tagName.equals("reliability")) {
                            // "보통" (normal) -> 1, "높음" (high) -> 2, anything else -> 0
                            String reliability = xpp.getText();
                            int intReliability = 0;
                            if (reliability.equals("보통")) {
                                intReliability = 1;
                            } else if (reliability.equals("높음")) {
                                intReliability = 2;
                            }
                            weekWeather.setReliability(intReliability);
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    tagName = xpp.getName();

                    // weekWeather is not cleared here. Because indata stays false until the next
                    // data start tag, which replaces weekWeather, no text is stored in the
                    // finished object.
                    if (tagName.equals("data") && weekWeather != null) {
                        weekWeathers.add(weekWeather);
                        indata = false;
                    }

                    intag = false;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return weekWeathers;
    }

    /**
     * Receives null when the request failed or gave a non-OK code or a null body; otherwise it
     * receives the parsed list, which may be empty.
     */
    public interface DayWeatherCallback {
        public void onWeatherReceived(ArrayList<DayWeather> dayWeathers);
    }

    /**
     * Same contract as DayWeatherCallback: null for an unsuccessful request, otherwise the list
     * for the requested city, which is empty when that city was not found.
     */
    public interface WeekWeatherCallback {
        public void onWeatherReceived(ArrayList<WeekWeather> weekWeathers);
    }

    /**
     * Holds one data element of the day forecast, filled field by field by parseDayWeather; any
     * field whose tag was missing or skipped keeps 0 or null.
     */
    public static class DayWeather {
        private int hour;
        private int dayIndex;
        private float temp;
        private float tempMax;
        private float tempMin;
        private int skyCode;
        private int precipitationCode;
        private String weatherKor;
        private String weatherEn;
        /**
         * Filled from the pop tag as a float and stored as given, with no scaling.
         */
        private float rainRatio;

        private float humidity;
        private float rainFall;
        private float snowFall;
        private float windSpeed;
        private int windDirection;
        private String windDirectionKor;
        private String windDirectionEn;

        public int getHour() {
            return hour;
        }

        public void setHour(int hour) {
            this.hour = hour;
        }

        public int getDayIndex() {
            return dayIndex;
        }

        public void setDayIndex(int dayIndex) {
            this.dayIndex = dayIndex;
        }

        public float getTemp() {
            return temp;
        }

        public void setTemp(float temp) {
            this.temp = temp;
        }

        public float getTempMax() {
            return tempMax;
        }

        public void setTempMax(float tempMax) {
            this.tempMax = tempMax;
        }

        public float getTempMin() {
            return tempMin;
        }

        public void setTempMin(float tempMin) {
            this.tempMin = tempMin;
        }

        public int getSkyCode() {
            return skyCode;
        }

        public void setSkyCode(int skyCode) {
            this.skyCode = skyCode;
        }

        public int getPrecipitationCode() {
            return precipitationCode;
        }

        public void setPrecipitationCode(int precipitationCode) {
            this.precipitationCode = precipitationCode;
        }

        public String getWeatherKor() {
            return weatherKor;
        }

        public void setWeatherKor(String weatherKor) {
            this.weatherKor = weatherKor;
        }

        public String getWeatherEn() {
            return weatherEn;
        }

        public void setWeatherEn(String weatherEn) {
            this.weatherEn = weatherEn;
        }

        public float getRainRatio() {
            return rainRatio;
        }

        public void setRainRatio(float rainRatio) {
            this.rainRatio = rainRatio;
        }

        public float getHumidity() {
            return humidity;
        }

        public void setHumidity(float humidity) {
            this.humidity = humidity;
        }

        public float getRainFall() {
            return rainFall;
        }

        public void setRainFall(float rainFall) {
            this.rainFall = rainFall;
        }

        public float getSnowFall() {
            return snowFall;
        }

        public void setSnowFall(float snowFall) {
            this.snowFall = snowFall;
        }

        public float getWindSpeed() {
            return windSpeed;
        }

        public void setWindSpeed(float windSpeed) {
            this.windSpeed = windSpeed;
        }

        public int getWindDirection() {
            return windDirection;
        }

        public void setWindDirection(int windDirection) {
            this.windDirection = windDirection;
        }

        public String getWindDirectionKor() {
            return windDirectionKor;
        }

        public void setWindDirectionKor(String windDirectionKor) {
            this.windDirectionKor = windDirectionKor;
        }

        public String getWindDirectionEn() {
            return windDirectionEn;
        }

        public void setWindDirectionEn(String windDirectionEn) {
            this.windDirectionEn = windDirectionEn;
        }

        @Override
        public String toString() {
            return "DayWeather{" +
                    "hour=" + hour +
                    ", dayIndex=" + dayIndex +
                    ", temp=" + temp +
                    ", tempMax=" + tempMax +
                    ", tempMin=" + tempMin +
                    ", skyCode=" + skyCode +
                    ", precipitationCode=" + precipitationCode +
                    ", weatherKor='" + weatherKor + '\'' +
                    ", weatherEn='" + weatherEn + '\'' +
                    ", rainRatio=" + rainRatio +
                    ", humidity=" + humidity +
                    ", rainFall=" + rainFall +
                    ", snowFall=" + snowFall +
                    ", windSpeed=" + windSpeed +
                    ", windDirection=" + windDirection +
                    ", windDirectionKor='" + windDirectionKor + '\'' +
                    ", windDirectionEn='" + windDirectionEn + '\'' +
                    '}';
        }
    }

    /**
     * Holds one data element of the week forecast for the city matched by parseWeekWeather.
     */
    public static class WeekWeather {
        private Date date = null;
        private String weather = null;

        private float tempMin = 0f;
        private float tempMax = 0f;

        /**
         * Stays 0 unless parseWeekWeather saw one of the two recognised reliability texts, which
         * it maps to 1 or 2.
         */
        private int reliability = 0;

        /**
         * Parses text in the yyyy-MM-dd HH:mm pattern with a new SimpleDateFormat on each call, so
         * no formatter is shared between threads. Text that does not match only prints the stack
         * trace and leaves date unchanged, null by default. SimpleDateFormat.parse(String) reads
         * from the start of the text and may ignore anything after a match.
         */
        public void setDate(String date) {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA);
            try {
                this.date = format.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        public Date getDate() {
            return date;
        }

        /**
         * Overload for a Date already at hand; passing null clears the date.
         */
        public void setDate(Date date) {
            this.date = date;
        }

        public String getWeather() {
            return weather;
        }

        public void setWeather(String weather) {
            this.weather = weather;
        }

        public float getTempMin() {
            return tempMin;
        }

        public void setTempMin(float tempMin) {
            this.tempMin = tempMin;
        }

        public float getTempMax() {
            return tempMax;
        }

        public void setTempMax(float tempMax) {
            this.tempMax = tempMax;
        }

        public int getReliability() {
            return reliability;
        }

        public void setReliability(int reliability) {
            this.reliability = reliability;
        }

        @Override
        public String toString() {
            return "WeekWeather{" +
                    "date=" + date +
                    ", weather='" + weather + '\'' +
                    ", tempMin=" + tempMin +
                    ", tempMax=" + tempMax +
                    ", reliability=" + reliability +
                    '}';
        }
    }
}
