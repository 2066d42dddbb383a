/*
 * Upgrades the Realm schema step by step from any stored version to SCHEMA_VERSION. Each if-block
 * handles one version and advances oldVersion, so a single migrate call falls through every
 * remaining step. From 0 it creates Discount and Promotion, from 1 it adds Referral, from 2 it
 * makes the key text fields required, and from 3 it makes Promotion's expiry and discount
 * optional.
 */
package uk.co.beldanor.lib.app;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

import static io.realm.FieldAttribute.PRIMARY_KEY;
import static io.realm.FieldAttribute.REQUIRED;

class ICabbiRealmMigration implements RealmMigration {

    /**
     * Passed to the configuration in AmberApp; Realm calls migrate only when the file on disk has
     * a lower version.
     */
    static final int SCHEMA_VERSION = 4;

    @Override
    public void migrate(final DynamicRealm realm, long oldVersion, long newVersion) {

        //schema
        RealmSchema schema = realm.getSchema();

        //model "Promotion" && "Discount" - schemaVersion = 1;
        if (oldVersion == 0) {
            // Discount is created first because Promotion's mDiscount link field needs its schema
            // object.
            final RealmObjectSchema discountSchema = schema.create("Discount")
                    .addField("mOff", double.class)
                    .addField("mType", int.class);

            schema.create("Promotion")
                    .addField("mTitle", String.class, REQUIRED)
                    .addField("mDescription", String.class, REQUIRED)
                    .addField("mCode", String.class, PRIMARY_KEY, REQUIRED)
                    .addField("mExpiration", Date.class)
                    .addField("mIsValid", boolean.class)
                    .addField("mType", int.class)
                    .addRealmObjectField("mDiscount", discountSchema);
            // Advancing here lets the version-1 block run in the same call, so an upgrade that
            // starts at 0 ends with the version-4 schema.
            oldVersion++;
        }

        //model "Referral" - from vers = 1;
        if (oldVersion == 1) {
            schema.create("Referral")
                    .addField("mReferralCode", String.class, PRIMARY_KEY, REQUIRED);

            oldVersion++;
        }

        //schemaVersion = 3
        if (oldVersion == 2) {
            RealmObjectSchema promotionSchema = schema.get("Promotion");

            // Each class is checked for null and each field for its current state, so only fields
            // not already in the target state are changed.
            if (promotionSchema != null) {
                if (promotionSchema.isNullable("mTitle")) promotionSchema.setNullable("mTitle", false);
                if (promotionSchema.isNullable("mDescription")) promotionSchema.setNullable("mDescription", false);
                if (promotionSchema.isNullable("mCode")) promotionSchema.setNullable("mCode", false);
            }

            RealmObjectSchema referralSchema = schema.get("Referral");
            if (referralSchema != null)
                if (referralSchema.isNullable("mReferralCode")) referralSchema.setNullable("mReferralCode", false);

            oldVersion++;
        }

        //schemaVersion = 4
        if (oldVersion == 3) {
            // This is the last step, so oldVersion is not advanced after it.
            RealmObjectSchema promotionSchema = schema.get("Promotion");

            if (promotionSchema != null) {
                if (!promotionSchema.isNullable("mExpiration")) promotionSchema.setNullable("mExpiration", true);
                if (!promotionSchema.isNullable("mDiscount")) promotionSchema.setNullable("mDiscount", true);
            }
        }

    }

}
