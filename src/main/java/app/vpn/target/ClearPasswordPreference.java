/*
 * A dialog preference that, when the user confirms, blanks every stored shared-preference value
 * whose key starts with the form-data or accepted-certificate prefix.
 */
package app.vpn.target;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import java.util.Map;

public class ClearPasswordPreference extends DialogPreference
{
    public ClearPasswordPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        if (positiveResult) {
            SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        
            Map<String,?> keys = preferences.getAll();
            for(Map.Entry<String,?> entry : keys.entrySet()){
                String key = entry.getKey();
                if(key.startsWith("FORMDATA-") || key.startsWith("ACCEPTED-CERT-")){
                    // The value is set to an empty string rather than removed, and each matching
                    // key is committed on its own, synchronously.
                    preferences.edit().putString(key, "").commit();
                }
            } 
        } 
    }
}
