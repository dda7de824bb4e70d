/*
 * Lists the device's ringtone, notification and alarm sounds, and plays a looping alert sound with
 * optional repeating vibration until stopAlert is called. One instance owns one MediaPlayer and
 * the vibration state. playAlert does nothing while its player is playing; otherwise it releases
 * any old player and creates a new one for the default sound of the requested type. stopAlert
 * releases the player and cancels only vibration that playAlert started.
 */
package com.zenledex.lib.util;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import java.util.ArrayList;

public class AlertSoundManager {
    public static final String TAG = AlertSoundManager.class.getSimpleName();

    private Context mContext = null;
    private MediaPlayer mPlayer = null;
    private Vibrator mVibrator = null;
    private Ringtone mAlertTone = null;
    private boolean mVibratorPlaying = false;

    public AlertSoundManager(Context context) {
        mContext = context;
        mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * One listed sound: the RingtoneManager type it was found under, its title, and its content
     * URI as a string.
     */
    public static class Sound {
        public int type;
        public String title;
        public String uri;

        public Sound(int type, String title, String uri) {
            this.type = type;
            this.title = title;
            this.uri = uri;
        }
    }

    /**
     * ringtoneTypes is a bitmask: 7 queries the three types separately, and a value with none of
     * bits 1, 2 or 4 returns null. Any other value, such as 3, goes to setType whole, so each
     * listed Sound carries 3 as its type.
     */
    public static ArrayList<Sound> getSounds(Context context, int ringtoneTypes/* 1:ringtone, 2:notification, 4:alarm */) {
        ArrayList<Sound> soundList = null;

        int[] ringtoneType = null;
        if(ringtoneTypes == 7) { // all ringtone types : 1|2|4 = 7
            ringtoneType = new int[]{RingtoneManager.TYPE_RINGTONE,
                    RingtoneManager.TYPE_NOTIFICATION,
                    RingtoneManager.TYPE_ALARM
            };
        }
        else if((ringtoneTypes & 7) == 0) {
            return soundList;
        }
        else {
            ringtoneType = new int[] {ringtoneTypes};
        }

        soundList = new ArrayList<Sound>();
        for(int i = 0; i < ringtoneType.length; i++) {
            // A RingtoneManager takes its type only before its first query, so each type gets its own.
            RingtoneManager ringtoneManager = new RingtoneManager(context);
            ringtoneManager.setType(ringtoneType[i]);
            Cursor cursor = ringtoneManager.getCursor();
            if(cursor.moveToFirst()) {
                do {
                    String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                    // The URI is looked up by the cursor's row position, which this
                    // RingtoneManager resolves against the same cursor.
                    String uri = ringtoneManager.getRingtoneUri(cursor.getPosition()).toString();
                    soundList.add(new Sound(ringtoneType[i], title, uri));
                } while(cursor.moveToNext());
            }
        }

        return soundList;
    }

    public void playAlert(final int alertType, boolean enableVibration) {
        AppTrace.d("alertType:" + alertType);

        // A second call while the sound is still playing changes nothing, not even the vibration.
        if(mPlayer != null && mPlayer.isPlaying()) {
            AppTrace.d();
            return;
        }

        if(enableVibration == true && mVibrator.hasVibrator()) {
            mVibratorPlaying = true;
            // Pattern: start at once, vibrate 300 ms, pause 1000 ms; repeat index 0 loops it until
            // stopAlert cancels it.
            long[] pattern = {0, 300, 1000};
            mVibrator.vibrate(pattern, 0);
        }

        // A player that exists but is no longer playing is released before it is replaced.
        if(mPlayer != null) {
            if(mPlayer.isPlaying()) {
                AppTrace.d();
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }

        Uri alertTone = RingtoneManager.getDefaultUri(alertType);
        AppTrace.d("alert:" + alertTone);
        if(alertTone == null) {
            // Fallback for when the requested type has no default sound URI.
            alertTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        AppTrace.d("alert:" + alertTone);

        mPlayer = MediaPlayer.create(mContext, alertTone);
        AppTrace.d("mPlayer:" + mPlayer);
        // No default sound, or one that cannot be opened, leaves only the vibration.
        if(mPlayer == null) {
            return;
        }
        mPlayer.setLooping(true);
        mPlayer.start();
    }

    public void stopAlert() {
        AppTrace.d("mPlayer:" + mPlayer);
        if(mPlayer != null) {
            if(mPlayer.isPlaying()) mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }

        if(mVibratorPlaying == true) {
            mVibratorPlaying = false;
            mVibrator.cancel();
        }
    }
}
