/*
 * Application entry point that, on start-up, wires in crash reporting, the permission helper,
 * analytics and the Realm database, then checks that related feature flags in string resources are
 * consistent. It also holds the static instance that Settings relies on, so the process-wide
 * Settings singleton works only once onCreate has stored that instance. getSettings and
 * checkAppseeUserId are static helpers that go through the singleton.
 */
package uk.co.beldanor.lib.app;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.karumi.dexter.Dexter;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.utils.CrashlyticsWrapper;

public class AmberApp extends Application {

	public static final boolean DEBUG = false;
    
    private static AmberApp sInstance;
    private static String TEST_FLIGHT_APP_TOKEN = "YOUR_TEST_FLIGHT_APP_TOKEN";
    
    public static AmberApp getInstance() {
        return sInstance;
    }
    
    public static Settings getSettings() {
    	return Settings.get();
    }

    /**
     * Rewrites the stored Appsee user id, and passes it to Appsee, only when it is empty or no
     * longer matches the phone-plus-UUID value built now. For example, once the phone number
     * changes from empty to a real one, the stored "/<uuid>" no longer matches and is replaced.
     */
    public static void checkAppseeUserId() {
        if(getSettings().getAppseeUserId().isEmpty()) {
            getSettings().setAppseeUserId();
        } else {
            if (!getSettings().getAppseeUserId().equals(getSettings().constructAppseeUserId())){
                getSettings().setAppseeUserId();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        Dexter.initialize(this);

        initFlurryAgent();

        // Set before the database cleanup, the Realm set-up and anything that reaches Settings,
        // because the Settings constructor calls getInstance(); any earlier use would get a null
        // instance.
        AmberApp.sInstance = this;
        AmberDataHelper.tryCleanDB();
        initialiseRealm();

        Timber.plant(new CrashlyticsWrapper());

        checkConfigs();
     }

    private void checkConfigs() {

        // Boolean.valueOf gives true only for "true", in any case; any other resource text counts
        // as disabled. A combination that breaks a rule throws AssertionError and stops start-up.
        final boolean prepayEnabled = Boolean.valueOf(getString(R.string.prepay_enabled));
        final boolean bookWithDest = Boolean.valueOf(getString(R.string.book_with_destination));
        final boolean fareEstimate = Boolean.valueOf(getString(R.string.fare_estimate));

        if (prepayEnabled && (!bookWithDest || !fareEstimate)) {
            throw new AssertionError(
                    "'book_with_destination' and 'fare_estimate' must also also be enabled " +
                            "if 'prepay_enabled' is enabled");
        }

        final boolean showVehSelector = Boolean.valueOf(getString(R.string.show_vehicle_selector));
        final boolean showVehType = Boolean.valueOf(getString(R.string.show_vehicle_type));

        if (showVehSelector && showVehType) {
            throw new AssertionError(
                    "'show_vehicle_selector' and 'show_vehicle_type' both should not be enabled");
        }
    }

    private void initialiseRealm() {
        Realm.init(this);
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .schemaVersion(ICabbiRealmMigration.SCHEMA_VERSION)
                .migration(new ICabbiRealmMigration())
                .build();
        Realm.setDefaultConfiguration(realmConfiguration);
        // Compaction runs before the instance below is opened, while this code holds no instance
        // of this configuration.
        Realm.compactRealm(realmConfiguration);
        // Opening here runs any pending migration at start-up rather than on first use; the
        // instance is not used afterwards, so it is closed again.
        Realm.getDefaultInstance().close();
    }

    private void initFlurryAgent() {
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(AmberApp.this, getResources().getString(R.string.flurry_api_key));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so installing MultiDex here makes classes in
        // secondary dex files loadable by the time onCreate starts the libraries.
        MultiDex.install(this);
    }

}
