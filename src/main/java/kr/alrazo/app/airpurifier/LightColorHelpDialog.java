/*
 * Shows a centred, full-width help dialog inflated from the air_quality_measure_guide_dialog
 * layout. It has a transparent window background, a 0.4 dim behind it and a close button that
 * dismisses it. All setup runs once, from the constructor.
 */
package kr.alrazo.app.airpurifier;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class LightColorHelpDialog extends AppDialog {
    public LightColorHelpDialog(Context context) {
        super(context);
        init();
    }

    private void init() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        ViewGroup.LayoutParams contentViewParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // The content must be set before the findViewById call below, since dialog_close exists
        // only in this inflated layout.
        setContentView(LayoutInflater.from(this.getContext()).inflate(R.layout.air_quality_measure_guide_dialog, null), contentViewParams);
        // Copying the current attributes first keeps the window's other settings; only dim,
        // gravity and size are replaced.
        lp.copyFrom(window.getAttributes());
        lp.dimAmount = 0.4f;
        lp.gravity = Gravity.CENTER;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);

        findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
