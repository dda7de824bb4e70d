/*
 * Collects helpers for the Android side of the app: device and account identifiers, clipboard
 * copy, Wi-Fi frequency and signal-strength mapping for access-point scan results, logcat capture,
 * and reading raw resources as text. The Wi-Fi helpers share the band limits and signal thresholds
 * declared at the top. Scan lists are sorted with mApSignalLevelComparator. Signal strengths map
 * to a 0-5 level and to a list icon using the same cut points.
 */
package kr.alrazo.app.airpurifier;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.zenledex.lib.util.TimeUtil;
import com.zenledex.lib.util.Trace;
import com.zenledex.lib.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppUtil {
    /**
     * WIFI frequency range of 2.4 GHz
     *  Channel 1	2412 MHz
     Channel 2	2417 MHz
     Channel 3	2422 MHz
     Channel 4	2427 MHz
     Channel 5	2432 MHz
     Channel 6	2437 MHz
     Channel 7	2442 MHz
     Channel 8	2447 MHz
     Channel 9	2452 MHz
     Channel 10	2457 MHz
     Channel 11	2462 MHz
     Channel 12	2467 MHz
     Channel 13	2472 MHz
     Channel 14	2484 MHz
     */
    private static final int WIFI_FREQUENCY_2_4GHZ_START = 2412;
    /**
     * Inclusive bounds in MHz shared by frequencyToChannel and is2_4GHz; they span channels 1 to
     * 14.
     */
    private static final int WIFI_FREQUENCY_2_4GHZ_END = 2484;

    /**
     * WIFI frequency range of 5 GHz
     Channel 32	5160 MHz
     Channel 34	5170 MHz
     Channel 36	5180 MHz
     Channel 38	5190 MHz
     Channel 40	5200 MHz
     Channel 42	5210 MHz
     Channel 44	5220 MHz
     Channel 46	5230 MHz
     Channel 48	5240 MHz
     Channel 50	5250 MHz
     Channel 52	5260 MHz
     Channel 54	5270 MHz
     Channel 56	5280 MHz
     Channel 58	5290 MHz
     Channel 60	5300 MHz
     Channel 62	5310 MHz
     Channel 64	5320 MHz
     Channel 68	5340 MHz
     Channel 96	5480 MHz
     Channel 100	5500 MHz
     Channel 102	5510 MHz
     Channel 104	5520 MHz
     Channel 106	5530 MHz
     Channel 108	5540 MHz
     Channel 110	5550 MHz
     Channel 112	5560 MHz
     Channel 114	5570 MHz
     Channel 116	5580 MHz
     Channel 118	5590 MHz
     Channel 120	5600 MHz
     Channel 122	5610 MHz
     Channel 124	5620 MHz
     Channel 126	5630 MHz
     Channel 128	5640 MHz
     Channel 132	5660 MHz
     Channel 134	5670 MHz
     Channel 136	5680 MHz
     Channel 138	5690 MHz
     Channel 140	5700 MHz
     Channel 142	5710 MHz
     Channel 144	5720 MHz
     Channel 149	5745 MHz
     Channel 151	5755 MHz
     Channel 153	5765 MHz
     Channel 155	5775 MHz
     Channel 157	5785 MHz
     Channel 159	5795 MHz
     Channel 161	5805 MHz
     Channel 165	5825 MHz
     */
    private static final int WIFI_FREQUENCY_5GHZ_START = 5170;
    /**
     * Inclusive bounds for the 5 GHz checks; 5160 lies below the start, so a 5160 MHz frequency
     * counts as outside the band and maps to -1.
     */
    private static final int WIFI_FREQUENCY_5GHZ_END = 5825;
    /**
     * Values returned by signalStrengthToLevel, 5 for the strongest band down to 0.
     */
    private static final int SIGNAL_LEVEL_5 = 5;
    private static final int SIGNAL_LEVEL_4 = 4;
    private static final int SIGNAL_LEVEL_3 = 3;
    private static final int SIGNAL_LEVEL_2 = 2;
    private static final int SIGNAL_LEVEL_1 = 1;
    private static final int SIGNAL_LEVEL_0 = 0;

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceSerial(Context context ) {
        // Returns Build.SERIAL; context is not used.
        return Build.SERIAL;
    }

    public static Account[] getUserAccount(Context context) {
        AccountManager mAccountManager = AccountManager.get(context);
        // Lists only accounts of the com.google type known to the account manager.
        return mAccountManager.getAccountsByType("com.google");
    }

    public static void copyToClipboard(Context context, String copyText) {
        final ClipboardManager masterClipboardMgr = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Below API level 11 the clipboard takes text directly; from 11 on, the text goes in as a
        // labelled ClipData.
        if (Build.VERSION.SDK_INT < 11) {
            try {
                masterClipboardMgr.setText(copyText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ClipData masterClip = ClipData.newPlainText("Your OTP", copyText);
            masterClipboardMgr.setPrimaryClip(masterClip);
        }
    }

    /**
     * Maps a Wi-Fi centre frequency in MHz to its channel, or -1 outside both bands. Examples:
     * 2437 gives (25 / 5) + 1 = 6, 5180 gives (10 / 5) + 34 = 36, and 5825 gives 165. 2484 is
     * off the 5 MHz grid and gives 14.
     */
    public static int frequencyToChannel(int freq) {
        if (freq >= WIFI_FREQUENCY_2_4GHZ_START && freq <= WIFI_FREQUENCY_2_4GHZ_END) {
            // Frequencies between grid points round down by integer division, e.g. 2414 gives (2 /
            // 5) + 1 = 1.
            return freq == WIFI_FREQUENCY_2_4GHZ_END ? 14 : ((freq - WIFI_FREQUENCY_2_4GHZ_START) / 5) + 1;
        }
        else if (freq >= WIFI_FREQUENCY_5GHZ_START && freq <= WIFI_FREQUENCY_5GHZ_END) {
            // Counts 5 MHz steps from 5170 starting at 34, e.g. 5745 gives (575 / 5) + 34 = 149.
            return ((freq - WIFI_FREQUENCY_5GHZ_START) / 5) + 34;
        } else {
            return -1;
        }
    }

    public static boolean is2_4GHz(int frequency) {
        return frequency >= WIFI_FREQUENCY_2_4GHZ_START && frequency <= WIFI_FREQUENCY_2_4GHZ_END;
    }

    public static boolean is5GHz(int frequency) {
        return frequency >= WIFI_FREQUENCY_5GHZ_START && frequency <= WIFI_FREQUENCY_5GHZ_END;
    }

    /**
     * Sorts the scanned list in place, strongest first, and returns that same list; a null scan
     * result is returned as null.
     */
    public static List<ScanResult> getSortedWifiApListBySignalStrength(Context context) {
        Trace.d();
        final List<ScanResult> scannedAps = Util.getAvailableWifiAps(context);
        Trace.d("scannedAps:" + scannedAps);
        if(scannedAps==null)
            return scannedAps;

        ArrayList<ScanResult> aps = new ArrayList<>();
        Collections.sort(scannedAps, mApSignalLevelComparator);

        for(int i = 0 ; i < scannedAps.size() ; i++) {
            ScanResult item = scannedAps.get(i);
            Trace.d("found SSID:"+item.SSID
                    +", BSSID:"+item.BSSID
                    +", frequency:"+item.frequency
                    +", capabilities:"+item.capabilities
                    +", level:"+item.level);
            if(item.SSID.trim().length()<1)
                continue;

            if(!AppUtil.is2_4GHz(item.frequency))
                continue;

            aps.add(item);
        }

        aps.clear();

        return scannedAps;
    }

    /**
     * Runs logcat -d, which dumps the current log and exits, and collects the output line by line.
     * It writes the text to an AlrazoAir folder on external storage, in a file named from the
     * current time. Returns that file, or null on an I/O failure.
     */
    protected File writeLogCatDumpFile() {
        try {
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
            bufferedReader.close();
            String dumpStr = new String(builder.toString());

            //write to file
            File temp = Environment.getExternalStorageDirectory();
            File logDir = new File(temp.getAbsolutePath() + File.separator + "AlrazoAir");
            // A failure to create the folder surfaces as FileNotFoundException when the file is
            // opened below, which leads to the null return.
            if(!logDir.exists())
                logDir.mkdirs();

            // Time fields are separated by spaces, so the file name holds no colons.
            String fileDate = TimeUtil.toString(System.currentTimeMillis(), "yyyy-MM-dd HH mm ss");
            File logFile = new File(logDir, "logDump" +fileDate+".txt" );


            FileOutputStream fileWriter = new FileOutputStream(logFile);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileWriter);

            try {
                outputStreamWriter.write(dumpStr);
                outputStreamWriter.flush();
            } finally {
                // Closing the writer also closes the underlying FileOutputStream.
                outputStreamWriter.close();
            }

            return logFile;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs logcat with -d to dump and exit, -v time for timestamped lines, and -s tag:W, which
     * silences every other tag and keeps entries tagged "tag" at warning level or above. Returns
     * null if the process cannot be started or read.
     */
    public static String getLogCat() {
        try {
            StringBuilder builder = new StringBuilder();

            ArrayList<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            commandLine.add("-d");
            commandLine.add("-v");
            commandLine.add("time");
            commandLine.add("-s");
            commandLine.add("tag:W");

            Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
            // 4096 is the reader's buffer size in chars.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 4096);
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                builder.append(mLine);
                builder.append("\n");
            }

            return builder.toString();
        } catch (IOException e) {}
        return null;
    }

    /**
     * Reads the resource with one read call sized by available() and decodes the bytes with the
     * platform default charset through ByteArrayOutputStream.toString; any exception is printed
     * and null returned.
     */
    public static String readTextByRawResource(Context context, int resId) {
        try {
            final InputStream in = context.getResources().openRawResource(resId);
            byte[] buffer = null;

            int size = in.available();
            buffer = new byte[size];
            in.read(buffer);

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bo.write(buffer);
            bo.close();
            in.close();

            return bo.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Appends '\n' after every line, so a non-empty result always ends with a newline and CR LF
     * endings become LF. Returns null if reading fails; the reader is closed either way.
     */
    public static String readStringByRawResource(Context context, int resId) {
        final InputStream in = context.getResources().openRawResource(resId);
        final InputStreamReader streamReader = new InputStreamReader(in);
        final BufferedReader buffer = new BufferedReader(streamReader);
        final StringBuilder builder = new StringBuilder();
        String line;

        try {
            while ((line = buffer.readLine()) != null) {
                builder.append(line);
                builder.append('\n');
            }
        }
        catch (IOException e) {
            return null;
        }
        finally {
            try {
                buffer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return builder.toString();
    }

    /**
     * Maps a signal level in dBm, as in ScanResult.level, to 0-5 with cut points every 6 dB from
     * -54 down to -78. Each bound is inclusive, so -54 gives 5, -63 gives 3 and -79 gives 0.
     */
    public static int signalStrengthToLevel(int signalLevel) {
        if (signalLevel >= -54) {
            // Especially strong signal
            return SIGNAL_LEVEL_5;
        }
        else if (signalLevel >= -60) {
            // Strong signal
            return SIGNAL_LEVEL_4;
        }
        else if (signalLevel >= -66) {
            // Good signal
            return SIGNAL_LEVEL_3;
        }
        else if (signalLevel >= -72) {
            // Fair signal
            return SIGNAL_LEVEL_2;
        }
        else if (signalLevel >= -78) {
            // Weak signal
            return SIGNAL_LEVEL_1;
        }
        else {
            // Inadequate signal
            return SIGNAL_LEVEL_0;
        }
    }

    /**
     * Same cut points as signalStrengthToLevel, but its top two bands share the full icon, so six
     * bands map to five icons; -50 and -58 both give the full icon.
     */
    public static int signalStrengthToLevelIcon(int signalLevel) {
        if (signalLevel >= -54) {
            // Especially strong signal
            return R.drawable.add_popup_wifi_icon_full;
        }
        else if (signalLevel >= -60) {
            // Strong signal
            return R.drawable.add_popup_wifi_icon_full;
        }
        else if (signalLevel >= -66) {
            // Good signal
            return R.drawable.add_popup_wifi_icon_four;
        }
        else if (signalLevel >= -72) {
            // Fair signal
            return R.drawable.add_popup_wifi_icon_three;
        }
        else if (signalLevel >= -78) {
            // Weak signal
            return R.drawable.add_popup_wifi_icon_two;
        }
        else {
            // Inadequate signal
            return R.drawable.add_popup_wifi_icon_one;
        }
    }

    /**
     * Orders by level, highest first, so -40 sorts before -70; equal levels compare as 0 and keep
     * their scan order, since Collections.sort is stable.
     */
    public static Comparator<ScanResult> mApSignalLevelComparator = new Comparator<ScanResult>() {
        @Override
        public int compare(ScanResult v1, ScanResult v2) {
            if (v1.level > v2.level) {
                return -1;
            } else if (v1.level == v2.level) {
                return 0;
            } else {
                return 1;
            }
        }
    };
}
