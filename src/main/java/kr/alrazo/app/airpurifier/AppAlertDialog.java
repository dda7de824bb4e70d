/*
 * Builds a simple alert on top of AppDialog. The setters only record the title, message, button
 * texts and listeners, and show() copies them into the inflated app_alert_dialog views before the
 * base show runs. Each button gets an internal listener that calls the caller's listener, if any,
 * and then dismisses, so a button press always closes the dialog. A button is hidden when its text
 * was never set, and the whole button row is hidden when neither was.
 */
package kr.alrazo.app.airpurifier;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AppAlertDialog extends AppDialog {


    /**
     * The base constructor has already run initListener and applyWindowSetting before init
     * inflates the alert layout. The null initializers of the fields below run between the two
     * steps, after super returns.
     */
    public AppAlertDialog(Context context) {
        super(context);
        init();
    }

    /**
     * 다이얼로그의 초기화 및 속성값 설정을 처리한다.
     */
    private void init() {

        WindowManager.LayoutParams lpCompact = new WindowManager.LayoutParams();

        ViewGroup.LayoutParams lpContent = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Window window = getWindow();

        window.setBackgroundDrawableResource(android.R.color.transparent);

        // Uses the two-argument setContentView, which AppDialog passes straight through, so the
        // alert layout always gets full width and wrapped height whatever the fullScreen flag is.
        setContentView(LayoutInflater.from(getContext()).inflate(R.layout.app_alert_dialog, null), lpContent);

        // AppDialog.applyWindowSetting overwrites these attributes each time show() runs. With the
        // default flags it writes the same values.
        lpCompact.copyFrom(window.getAttributes());

        lpCompact.dimAmount = 0.4f;

        lpCompact.gravity = Gravity.CENTER;

        lpCompact.width = ViewGroup.LayoutParams.MATCH_PARENT;

        lpCompact.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        window.setAttributes(lpCompact);

        // 윈도우의 하단 끝에 딱붙어 있는 것이 싫다면 아래 설정을 조정하면 됩니다.
        window.setGravity(Gravity.CENTER);
    }


    /**
     * Only stores the text. Unlike Dialog.setTitle it leaves the window title alone, and the text
     * reaches the layout only when show() is called.
     */
    @Override
    public void setTitle(int resId) {
        mTitle = getContext().getString(resId);
    }

    /**
     * A String argument binds to this overload rather than to Dialog.setTitle(CharSequence).
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    public void setMessage(int resId) {
        mMessage = getContext().getString(resId);
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setPositiveButton(int resId, View.OnClickListener listener) {

        mPositiveText = getContext().getString(resId);

        mPositiveListener = listener;
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {

        mPositiveText = text;

        mPositiveListener = listener;
    }

    public void setNegativeButton(int resId, View.OnClickListener listener) {

        mNegativeText = getContext().getString(resId);

        mNegativeListener = listener;
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {

        mNegativeText = text;
        mNegativeListener = listener;
    }

    /**
     * Pushes the current message into the already inflated view, so the text can change while the
     * dialog is showing. Call setMessage first.
     */
    public void updateMessage() {
        ((TextView) findViewById(R.id.alert_dialog_message)).setText(mMessage);
        findViewById(R.id.alert_dialog_message).invalidate();
    }

    @Override
    public void show() {

        // A null title or message leaves whatever text the layout itself defines.
        if (mTitle != null) {

            ((TextView) findViewById(R.id.alert_dialog_title)).setText(mTitle);
        }

        if (mMessage != null) {
            ((TextView) findViewById(R.id.alert_dialog_message)).setText(mMessage);
        }

        // Records whether at least one button is shown, which decides the visibility of the button
        // container.
        boolean visible = false;

        if (mPositiveText != null) {

            visible = true;

            ((TextView) findViewById(R.id.alert_dialog_positive)).setText(mPositiveText);
            // The internal listener is attached instead of the caller's, so dismissal always
            // follows the caller's callback.
            findViewById(R.id.alert_dialog_positive).setOnClickListener(mDefaultPositiveListener);
            findViewById(R.id.alert_dialog_positive).setVisibility(View.VISIBLE);

        } else {

            findViewById(R.id.alert_dialog_positive).setVisibility(View.GONE);
        }

        if (mNegativeText != null) {

            visible = true;

            ((TextView) findViewById(R.id.alert_dialog_negative)).setText(mNegativeText);
            findViewById(R.id.alert_dialog_negative).setOnClickListener(mDefaultNegativeListener);
            findViewById(R.id.alert_dialog_negative).setVisibility(View.VISIBLE);

        } else {

            findViewById(R.id.alert_dialog_negative).setVisibility(View.GONE);
        }

        if (visible) {

            findViewById(R.id.alert_dialog_button_container).setVisibility(View.VISIBLE);

        } else {

            findViewById(R.id.alert_dialog_button_container).setVisibility(View.GONE);
        }

        // AppDialog.show reapplies the window settings before the dialog becomes visible.
        super.show();
    }

    private View.OnClickListener mDefaultPositiveListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (mPositiveListener != null) {

                mPositiveListener.onClick(v);
            }

            dismiss();
        }
    };

    private View.OnClickListener mDefaultNegativeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (mNegativeListener != null) {

                mNegativeListener.onClick(v);
            }

            dismiss();
        }
    };

    private String mTitle = null;
    private String mMessage = null;
    private String mPositiveText = null;
    private String mNegativeText = null;

    private View.OnClickListener mPositiveListener = null;
    private View.OnClickListener mNegativeListener = null;
}
