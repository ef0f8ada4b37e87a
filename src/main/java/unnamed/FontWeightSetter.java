/*
 * Writes the font weight adjustment straight into the given Configuration, which changes the
 * caller's object in place.
 */
package unnamed;

import android.content.res.Configuration;

public abstract class FontWeightSetter {
    public static void setFontWeightAdjustment(Configuration configuration, int fontWeightAdjustment) {
        configuration.fontWeightAdjustment = fontWeightAdjustment;
    }
}
