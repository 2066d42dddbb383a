package uk.co.beldanor.lib;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Gives chosen string resources other values (a company's flags) for one test that names this
 * shadow in its @Config. Each new app starts with none set (TestAmberApp clears them).
 */
@Implements(Resources.class)
public class Flags extends ShadowResources {
    private static final Map<Integer, String> VALUES = new HashMap<>();

    @RealObject
    private Resources mReal;

    public static void set(int id, String value) {
        VALUES.put(id, value);
    }

    @Implementation
    protected CharSequence getText(int id) {
        String value = VALUES.get(id);
        return value != null ? value : reflector(Real.class, mReal).getText(id);
    }

    public static void reset() {
        VALUES.clear();
    }

    @ForType(Resources.class)
    interface Real {
        @Direct
        CharSequence getText(int id);
    }
}
