/*
 * An EditText with only the two-argument constructor, which layout inflation calls for a view
 * declared in XML.
 */
package app.vpn.target;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The password field of the main screen.
 */
public class ShowHidePasswordEditText extends EditText {
    public ShowHidePasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
