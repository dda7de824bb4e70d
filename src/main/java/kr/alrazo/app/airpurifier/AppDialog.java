/*
 * Base dialog that centres itself on a dimmed, transparent window and sizes itself from the
 * fullScreen and fullWidth flags. It registers its own show and dismiss listeners with Dialog
 * once, so subclasses get the onShow and onDismiss hooks, while callers' listeners are stored and
 * called after them. The window size is recomputed on every show(), and setContentView picks full
 * or wrapped height from the flag at the time of the call. It also shows at most one custom-layout
 * toast at a time.
 */
package kr.alrazo.app.airpurifier;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zenledex.lib.util.Trace;

public class AppDialog extends Dialog {

    /**
     * Read by applyWindowSetting and by the one-argument setContentView overloads. Set it before
     * setContentView if the content view should also fill the height.
     */
    private boolean fullScreen = false;
    private boolean fullWidth = true;

    /**
     * Holds the toast currently showing, or null. Each new toast cancels the previous one.
     */
    protected Toast mToast = null;

    private OnDismissListener mDismissListener = null;
    private OnShowListener mShowListener = null;

    public AppDialog(Context context) {

        super(context);

        // Touching outside the dialog does not close it.
        setCanceledOnTouchOutside(false);

        initListener();
        applyWindowSetting();
    }

    public AppDialog(Context context, int themeResId) {
        super(context, themeResId);

        setCanceledOnTouchOutside(false);

        initListener();
        applyWindowSetting();
    }

    /**
     * fullScreen takes precedence over fullWidth. With fullScreen the window matches the parent in
     * both directions; otherwise the height wraps and the width follows fullWidth.
     */
    public void applyWindowSetting() {

        Window window = getWindow();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        window.setBackgroundDrawableResource(android.R.color.transparent);

        lp.copyFrom(window.getAttributes());

        lp.dimAmount = 0.4f;

        lp.gravity = Gravity.CENTER;

        if (fullScreen) {

            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        } else {

            if (fullWidth) {

                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

            } else {

                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        window.setAttributes(lp);

        // 윈도우의 하단 끝에 딱붙어 있는 것이 싫다면 아래 설정을 조정하면 됩니다.
        window.setGravity(Gravity.CENTER);
    }


    private void initListener() {

        // The internal listeners go through super because this class overrides
        // setOnDismissListener and setOnShowListener to only store the caller's listener.
        // Replacing them would lose the hooks.
        super.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                // The subclass hook runs before the caller's listener, even when there is none.
                AppDialog.this.onDismiss();

                if (mDismissListener != null) {

                    mDismissListener.onDismiss(dialog);
                }
            }
        });

        super.setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // As on dismiss, the subclass hook runs before the caller's listener.
                AppDialog.this.onShow();

                if (mShowListener != null) {

                    mShowListener.onShow(dialog);
                }
            }
        });
    }


    /**
     * Takes effect on the next show() and the next setContentView call. A content view that is
     * already set keeps its layout params.
     */
    public void setFullScreen(boolean flag) {

        fullScreen = flag;
    }

    public boolean isFullWidth() {
        return fullWidth;
    }

    public void setFullWidth(boolean fullWidth) {

        this.fullWidth = fullWidth;
    }


    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public void setOnShowListener(OnShowListener listener) {
        mShowListener = listener;
    }

    public void onShow() {
        // override and write logic
        Trace.d();
    }

    public void onDismiss() {
        // override and write logic
        Trace.d();
    }

    /**
     * Inflates with a null parent, so the layout root's own params are replaced by the ones built
     * here.
     */
    @Override
    public void setContentView(int layoutResID) {

        if (fullScreen) {

            ViewGroup.LayoutParams lpContent = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            setContentView(LayoutInflater.from(getContext()).inflate(layoutResID, null), lpContent);

        } else {

            ViewGroup.LayoutParams lpContent = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setContentView(LayoutInflater.from(getContext()).inflate(layoutResID, null), lpContent);
        }
    }

    @Override
    public void setContentView(View view) {

        if (fullScreen) {

            super.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        } else {

            super.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Passes params through unchanged and bypasses the fullScreen choice. AppAlertDialog relies on
     * this form.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {

        super.setContentView(view, params);
    }

    @Override
    public void show() {

        // Recomputes the window size so that flag changes made after construction apply.
        applyWindowSetting();

        super.show();
    }

    public void cancelToast() {

        if (mToast != null) {

            mToast.cancel();
            mToast = null;
        }
    }

    public void showToast(int msgId, int duration) {

        showToast(getContext().getString(msgId), duration);
    }

    public void showToast(int msgId) {

        showToast(getContext().getString(msgId), Toast.LENGTH_SHORT);
    }

    public void showToast(String msg) {

        showToast(msg, Toast.LENGTH_SHORT);
    }

    /**
     * Cancels this dialog's previous toast first, so rapid calls show only the newest message.
     */
    public void showToast(String msg, int duration) {

        if (mToast != null) {

            mToast.cancel();
            mToast = null;
        }

        // Validate duration
        if (duration < 0) {

            // Toast.LENGTH_SHORT is 0 and LENGTH_LONG is 1. Any value above 1, for example 3000,
            // becomes LENGTH_LONG, and a negative value becomes LENGTH_SHORT.
            duration = Toast.LENGTH_SHORT;

        } else if (duration > Toast.LENGTH_LONG) {

            duration = Toast.LENGTH_LONG;
        }

        mToast = new Toast(getContext());

        View view = LayoutInflater.from(getContext()).inflate(R.layout.toast_layout, null);

        ((TextView) view.findViewById(R.id.toast_message)).setText(msg);

        mToast.setView(view);
        mToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        mToast.setDuration(duration);

        mToast.show();
    }
}
