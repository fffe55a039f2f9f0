/*
 * Text view that sets its typeface from the fontName attribute and its text color from three color
 * attributes. The typeface uses the same mapping as the edit-text widget, plus the Roboto and Lato
 * names, and falls back to regular for any other non-empty name. In the layout-editor preview it
 * returns before the typeface or the colors are applied.
 */
package com.melleza.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.melleza.R;
import com.melleza.core.AppContext;

public class CustomTextView extends AppCompatTextView {

    private int normalColor;
    private int pressedColor;
    private int selectedColor;
    /**
     * -1 is the int for opaque white (0xFFFFFFFF), so with no color attributes set all three
     * states are white.
     */
    private int defaultColor = -1;

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomText);
        String fontType = typedArray.getString(R.styleable.CustomText_fontName);

        // each missing color falls back to the previous one
        normalColor = typedArray.getInteger(R.styleable.CustomText_normalTextColor, defaultColor);
        // If only the normal color is given, pressed copies it, and selected then copies pressed.
        // All three states end up the same.
        pressedColor = typedArray.getInteger(R.styleable.CustomText_pressedTextColor, normalColor);
        selectedColor = typedArray.getInteger(R.styleable.CustomText_selectedTextColor, pressedColor);

        typedArray.recycle();

        // Because this returns before applyTextColors, the preview keeps the colors set in XML.
        if (isInEditMode()) return;

        if (fontType != null && !fontType.equals("")) {
            if (fontType.equals("opensans_bold")){
                this.setTypeface(AppContext.typefaceBold);
            } else if (fontType.equals("opensans_semibold")){
                this.setTypeface(AppContext.typefaceSemibold);
            } else if (fontType.equals("opensans_light")){
                this.setTypeface(AppContext.typefaceLight);
            } else if (fontType.equals("Roboto-Regular")){
                this.setTypeface(AppContext.typefaceRobotoRegular);
            } else if (fontType.equals("lato_regular")){
                this.setTypeface(AppContext.typefaceLato);
            } else if (fontType.equals("roboto_bold")){
                this.setTypeface(AppContext.typefaceRobotoBold);
            } else {
                this.setTypeface(AppContext.typefaceRegular);
            }
        }
        applyTextColors();
    }

    private void applyTextColors() {
        // ColorStateList picks the first state set that matches. Selected therefore wins over
        // pressed, and the empty set, which matches any state, has to come last as the fallback.
        int[] stateSetListColors = new int[]{selectedColor, pressedColor, normalColor};
        int[][] stateSetListStates = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };

        ColorStateList colors = new ColorStateList(stateSetListStates, stateSetListColors);
        this.setTextColor(colors);
    }

    /**
     * An overload, not an override: it is used only when the argument's static type is String.
     * Calls with a CharSequence go straight to TextView.
     */
    public void setText(String str) {
        if (str==null){
            super.setText("");
        }
        super.setText(str);
    }
}
