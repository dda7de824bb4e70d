/*
 * Configures logging and loads the app fonts when the application is initialized, and calls
 * AppSSL.destroy when it is torn down. The fonts are kept in static fields, loaded once per
 * process and handed out through the getters. Below Android Oreo they are also registered with
 * Typekit under fixed names.
 */
package kr.alrazo.app.airpurifier;

import android.graphics.Typeface;
import android.os.Build;

import com.zenledex.lib.app.ZenledexApplication;
import com.zenledex.lib.util.Trace;
import com.tsengvn.typekit.Typekit;

public class AppApplication extends ZenledexApplication {

    /**
     * 저장소 세부 설정 정보
     */
    public static final boolean USE_STORAGE = true;
    public static final boolean STORAGE_LIFE_BY_SERVICE = false;
    public static final boolean FACTORY_TEST_MODE = false;

    /**
     * Process-wide guard so that initAppFonts loads fonts only once. It is set before loading, so
     * a failure during loading is not retried.
     */
    private static boolean mFontInited = false;

    private static Typeface mNormalFont = null;
    private static Typeface mMediumFont = null;
    private static Typeface mBoldFont = null;

    /**
     * 어플리케이션 디버깅 모드 여부를 지정한다.
     */
    public static boolean APP_DEBUG;

    @Override
    public void initApplication() {

        Trace.setTag("AlrazoAir");
        // APP_DEBUG is read only here, so changing it later does not switch Trace output on or
        // off.
        Trace.setEnable(APP_DEBUG);
        Trace.setVerbose(APP_DEBUG);

        initAppFonts();
    }

    @Override
    public void deInitApplication() {

         AppSSL.destroy();
    }

    private void initAppFonts() {

        Trace.d("mFontInited:" + mFontInited);

        if (!mFontInited) {

            mFontInited = true;

            TypefaceUtil.overrideFont(getApplicationContext(), "SERIF", "fonts/Alrazo_Light.otf");

            Trace.d("SERIF type changed to : Alrazo_Light");

            mNormalFont = Typeface.createFromAsset(getAssets(), "fonts/Alrazo_Light.otf");
            mMediumFont = Typeface.createFromAsset(getAssets(), "fonts/Alrazo_Medium.otf");
            mBoldFont = Typeface.createFromAsset(getAssets(), "fonts/Alrazo_Bold.otf");

            // 오레오 미만에서만 사용
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                try {

                    // Typekit registration runs only below API 26. Any exception is printed, and
                    // the fonts stay loaded in the static fields.
                    Typekit typekit = Typekit.getInstance();

                    typekit.addNormal(mNormalFont);
                    typekit.addBold(mBoldFont);

                    typekit.add("normal", mNormalFont);
                    typekit.add("medium", mMediumFont);
                    typekit.add("bold", mBoldFont);

                    // Keeps the platform default typeface reachable under its own name alongside
                    // the app fonts.
                    typekit.add("originalDefault", Typeface.DEFAULT);


                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null until initApplication has loaded the fonts. The same holds for the other two
     * getters.
     */
    public Typeface getNormalFont() {

        return mNormalFont;
    }

    public Typeface getMediumFont() {

        return mMediumFont;
    }

    public Typeface getBoldFont() {

        return mBoldFont;
    }

}
