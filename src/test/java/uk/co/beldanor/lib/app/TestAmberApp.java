package uk.co.beldanor.lib.app;

import java.lang.reflect.Field;
import java.util.Map;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import uk.co.beldanor.lib.Flags;
import uk.co.beldanor.lib.db.DataBaseHelper;

/**
 * The app as each test starts it. Robolectric creates a new Application for every test but keeps
 * the classes loaded, so the app's process-wide singletons (Settings, the database helper, GCM and
 * the in-memory Realm store) are cleared first, as a new process would have them, and so are the
 * test-only company flags; then AmberApp starts.
 */
public class TestAmberApp extends AmberApp {

    @Override
    public void onCreate() {
        try {
            clear(Settings.class, "sInstance");
            clear(DataBaseHelper.class, "sInstance");
            clear(GoogleCloudMessaging.class, "sInstance");
            Field store = io.realm.Realm.class.getDeclaredField("STORE");
            store.setAccessible(true);
            ((Map<?, ?>) store.get(null)).clear();
            Flags.reset();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
