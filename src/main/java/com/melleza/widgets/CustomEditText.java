/*
 * Edit text that takes its typeface from the fontName layout attribute. Three names map to
 * matching AppContext typefaces, and any other non-empty name gets the regular typeface. A missing
 * or empty name, or the layout-editor preview, leaves the default typeface in place.
 */
package com.melleza.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.melleza.R;
import com.melleza.core.AppContext;

public class CustomEditText extends AppCompatEditText {
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context, attrs);
    }

    /**
     * The font name comes from R.styleable.CustomText_fontName. The String is read before the
     * TypedArray is recycled.
     */
    private void applyFont(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomText);
        String fontType = typedArray.getString(R.styleable.CustomText_fontName);
        typedArray.recycle();

        // In the layout-editor preview no typeface is applied.
        if (isInEditMode()) return;

        if (fontType == null || fontType.equals(""))
            return;

        if (fontType.equals("opensans_bold")){
            this.setTypeface(AppContext.typefaceBold);
        } else if (fontType.equals("opensans_semibold")){
            this.setTypeface(AppContext.typefaceSemibold);
        } else if (fontType.equals("opensans_light")){
            this.setTypeface(AppContext.typefaceLight);
        } else {
            this.setTypeface(AppContext.typefaceRegular);
        }
    }
}
