package drome.vitae.drome.FontAwesome;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn with the Font Awesome 4 font from assets, so its text can be a glyph code point.
 */
public class TextAwesome extends TextView {

    private static final String FONTE = "fonts/fontawesome-webfont.ttf";

    public TextAwesome(Context context) {
        super(context);
        setTypeface(Typeface.createFromAsset(context.getAssets(), FONTE));
    }

    public TextAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), FONTE));
    }

    public TextAwesome(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(Typeface.createFromAsset(context.getAssets(), FONTE));
    }
}
