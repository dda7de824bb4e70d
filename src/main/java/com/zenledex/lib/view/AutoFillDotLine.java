package com.zenledex.lib.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 单行文本，末尾自动铺满点
 * A full line moves its last word to a second line, and the dots follow that word.
 */
public class AutoFillDotLine extends AppCompatTextView {

    public AutoFillDotLine(Context context) {
        super(context);
        setSingleLine();
    }


    public AutoFillDotLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
    }


    public AutoFillDotLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSingleLine();
    }

    /** The caller's text, and the text last set here with the dots after it */
    private CharSequence mText;
    private String mDottedText;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Any text other than the one set here last is the caller's. The dots are counted
        // again after the caller's text alone, so they don't pile up on every layout. With the
        // same bounds and text nothing is set, so a layout doesn't ask for another.
        if (!changed && getText().toString().equals(mDottedText)) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        if (!getText().toString().equals(mDottedText)) {
            mText = getText();
        }
        setText(mText);
        int count = getRequiredDotsNumber();
        if (count == 0) {
            // 没有剩余空间时把最后一个单词换到下一行
            String text = getText().toString();
            int lastSpace = text.lastIndexOf(' ');
            if (lastSpace >= 0) {
                // The second line makes the view taller, which a layout after this one measures.
                setSingleLine(false);
                post(this::requestLayout);
                setText(text.substring(0, lastSpace) + "\n" + text.substring(lastSpace + 1));
                count = getRequiredDotsNumber();
            }
        }
        String text = "";
        for (int i = 0; i < count; i++) {
            text += " .";
        }
        setText(getText() + text);
        mDottedText = getText().toString();
        super.onLayout(changed, left, top, right, bottom);
    }

    private int getRequiredDotsNumber() {
        // Before the first layout there is no Layout to measure, so 0 is returned and no dots are
        // added.
        if (getLayout() != null) {
            int remainLineWidth = getWidth() - (int) getLayout().getLineWidth(getLineCount() - 1);
            // The divisor is the width of one space plus one dot. For example, ". ." at 14px and
            // "." at 4px give 14 - 8 + 4 = 10, so 95px of free width yields 9 pairs.
            return (remainLineWidth) / (getWidthOfTwoDotsWithSpace() - getWidthOfOneDot() * 2 + getWidthOfOneDot());
        }
        return 0;
    }

    private int getWidthOfTwoDotsWithSpace() {
        return getStringWidth(". .");
    }

    private int getWidthOfOneDot() {
        return getStringWidth(".");
    }

    /**
     * getTextBounds returns ink bounds, so a space alone would measure 0; that is why the space
     * width is derived as a difference.
     */
    private int getStringWidth(String string) {
        Rect rect = new Rect();
        getPaint().getTextBounds(string, 0, string.length(), rect);
        return rect.width();
    }
}
