/*
 * Collects the string constants shared by the networking code. These are endpoint paths that
 * ServerFacade appends to its fixed API base, the form field names sent with requests, and the
 * JSON keys read from replies, grouped by kind of reply. Paths ending in v1 are separate endpoints
 * that sit beside the unversioned ones. Params builds the notification device id from the GCM
 * registrar on demand, and isResponseSuccessful is the common test of a reply's success flag.
 */
package uk.co.beldanor.lib.networking;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;

import uk.co.beldanor.lib.app.AmberApp;

public class APIURL {
    /**
     * Paths carry no leading slash because ServerFacade appends them directly to a base that
     * already ends in one.
     */
    public static  final String DELETE_CARD = "private/mobileapp/deletecardv1";

    public static final String RETRIEVE_BOOKING = "private/mobileapp/retrievebooking";

    /**
     * RETRIEVE_BOOKING and RETRIEVE_BOOKINGV1 are distinct endpoints, and the same unversioned and
     * v1 pairing recurs for CONFIRM, BOOKING and ZONE_INFO.
     */
    public static final String RETRIEVE_BOOKINGV1 = "private/mobileapp/retrievebookingv1";

    public static final String LOCATE_ALL_VEHICLES = "private/mobileapp/locateallvehicles";

    public static final String VEHICLE = "private/mobileapp/vehicle";

    /**
     * This is the only path outside the private/mobileapp prefix shared by all the others.
     */
    public static final String SMS = "private/sendsms/send";

    public static final String LOCATE_VEHICLE = "private/mobileapp/locatevehicle";

    public static final String ACCOUNT_USER = "private/mobileapp/accountuser";

    /**
     * This is the one mixed-case path segment here, and it is sent exactly as written.
     */
    public static final String DETAILS_USER = "private/mobileapp/updateUserDetails";

    public static final String CANCEL_BOOKING = "private/mobileapp/cancelbooking";

    public static final String REGISTER_CARD = "private/mobileapp/registercardv1";

    public static final String RETRIEVE_BOOKING_REFERENCE = "private/mobileapp/retrievebookingreference";

    public static final String PICKUP_COORDINATES = "private/mobileapp/pickupcoordinates";

    public static final String UPDATE_NOTIFICATION_ID = "private/mobileapp/updatenotificationdeviceid";

    public static final String REGISTRATION = "private/mobileapp/register";

    public static final String CONFIRM = "private/mobileapp/registercode";

    public static final String CONFIRMV1 = "private/mobileapp/registercodev1";

    /**
     * FARE resolves to the quotev1 endpoint, so search by either name when tracing fare requests.
     */
    public static final String FARE = "private/mobileapp/quotev1";

    public static final String FEEDBACK = "private/mobileapp/feedback";

    public static final String SEARCH = "private/mobileapp/findv1";

    public static final String BOOKING = "private/mobileapp/book";

    public static final String BOOKINGV1 = "private/mobileapp/bookv1";

    public static final String CARD_INFO = "private/mobileapp/cardtypeinfov1";

    public static final String ZONE_INFO = "private/mobileapp/zoneinfo";

    public static final String ZONE_INFOV1 = "private/mobileapp/zoneinfov1";

    public static final String ACCOUNT = "private/mobileapp/account";

    /**
     * Form field names for the maps passed to ServerFacade. convertToPostParams writes these keys
     * without URL-encoding, so they must stay plain ASCII and must not contain = or &.
     */
    public interface Params {
        String KEY_FIND_PICK_UP = "findPickup";

        String KEY_NAME = "name";

        String KEY_PASSWORD = "password";

        String KEY_EMAIL = "email";

        String KEY_CARD_NICKNAME = "nickname";

        String KEY_CARD_TYPE = "cardType";

        String KEY_CARD_ID = "cardId";

        String KEY_END_DATE = "endDate";

        String KEY_CARD_LAST_FOUR = "cardLastFour";

        String KEY_CARD_TOKEN = "cardToken";

        /**
         * Field names mix snake_case (user_id, account_id, vehicle_type, voucherify_code) with
         * camelCase, and each must match the server's spelling exactly.
         */
        String KEY_USER_ID = "user_id";

        String KEY_ACCOUNT_ID = "account_id";

        String KEY_ACCOUNT_IDENTIFIER = "account_identifier";

        String KEY_VEHICLE_TYPE = "vehicle_type";

        String KEY_PICKUP_DESCRIPTION = "pickupDescription";

        String KEY_PICKUP_LATITUDE = "pickupLatitude";

        String KEY_PICKUP_LONGITUDE = "pickupLongitude";

        String KEY_DESTINATION_DESCRIPTION = "destDescription";

        String KEY_DESTINATION_LATITUDE = "destLatitude";

        String KEY_DESTINATION_LONGITUDE = "destLongitude";

        String KEY_SMS_TELEPHONE = "t";

        String KEY_TELEPHONE = "telephone";

        String KEY_BOOK_TIME = "bookTime";

        String KEY_NOTE = "note";

        String KEY_UUID = "uuid";

        String KEY_TAXI_COMPANY_ID = "taxiCompanyId";

        String KEY_MESSAGE = "m";

        String KEY_NUM_PASSENGERS = "numberOfPassengers";

        String KEY_RATING = "rating";

        String KEY_VOUCHERIFY_CODE = "voucherify_code";

        String KEY_FEED_BACK = "feedback";

        String KEY_LATITUDE = "latitude";

        String KEY_LONGITUDE = "longitude";

        String KEY_CONSUMER_TOKEN = "consumerToken";

        String KEY_REFERRAL_CODE = "referralCode";

        String KEY_NOTIFICATION_DEV_ID = "notificationDeviceId";

        String KEY_OS = "os";

        String KEY_OS_VERSION = "osVersion";

        String KEY_PROVIDER = "provider";

        String KEY_APP_VERSION = "appVersion";

        String KEY_P = "p";

        String KEY_U = "u";


        /**
         * Read on each call, so a registration that finishes or is refreshed later is sent.
         */
        static String getNotificationDeviceId() {
            return GCMRegistrar
                    .getRegistrationId(AmberApp.getInstance());
        }

        /**
         * Unlike the KEY_ constants, this is a field value rather than a field name.
         */
        String VALUE_OS = "0";

    }


    /**
     * Keys for reading reply JSON, with one nested interface per kind of reply. Strings such as
     * success, _id and reference recur with the same value in several groups.
     */
    public interface JsonResponse {

        /**
         * This KEY_SUCCESS has the same value as Common.KEY_SUCCESS, so isResponseSuccessful also
         * reads this reply's flag.
         */
        interface ConfirmPasscode {
            String KEY_SUCCESS = "success";
            String KEY_PICKUPS = "registerAddresses";
        }

        interface User {
            /**
             * Has the same string as Params.KEY_USER_ID, so an id read from this reply can be sent
             * back under that key unchanged.
             */
            String KEY_ID = "user_id";
            String KEY_NAME = "name";
            String KEY_PHONE = "phone";
            String KEY_EMAIL = "email";
            String KEY_BOOKING_RECEIPTS = "bookingreceipts";
            String KEY_SMS = "sms";
        }

        interface Common {
            String KEY_SUCCESS = "success";
        }

        interface Booking {
            String KEY_BOOK_CUSTOMER_REF = "bookCustomerReference";
            String KEY_BOOK_PICKUP_ID = "bookPickupId";
            String KEY_BOOK_POST_CODE_TAXI_COMPANY_ID = "bookPostCodeTaxiCompanyId";
            String KEY_BOOKING_REF = "bookReference";
            /**
             * Has the same string as Params.KEY_BOOK_TIME, so the field is sent and read under one
             * name.
             */
            String KEY_BOOKING_TIME = "bookTime";
            String KEY_BOOKING_TOTAL= "bookingTotal";
            String KEY_DESCRIPTION = "description";
            String KEY_REFERENCE = "reference";
            String KEY_TELE_ATLAS_ID = "teleAtlasId";
            String KEY_LATITUDE = "latitude";
            String KEY_LONGITUDE = "longitude";
            String KEY_HOUSE_REQUIRED = "houseRequired";
            String KEY_HOUSE = "house";
            String KEY_DATE = "date";
            String KEY_NUM_OF_PASSENGERS = "numberOfPassengers";
            String KEY_COUNT = "count";
            String KEY_VEHICLE_REG = "vehicleRegistration";
            String KEY_LAST_USED = "lastUsed";
            /**
             * Uses _id, as History and VehicleType do; other ids here, such as vehicleTypeId and
             * cardId, use their own names, so read each with its own constant.
             */
            String KEY_ID = "_id";
        }

        interface History {
            String KEY_REFERENCE = "reference";
            String KEY_ID = "_id";
        }

        interface Cancelation {
            String KEY_REFERENCE = "reference";
        }

        interface Search {
            String KEY_FIND_PICKUPS = "findAddresses";
        }

        interface VehicleType {
            /**
             * The reply carries both this _id and a separate vehicleTypeId, and the two are
             * distinct fields.
             */
            String KEY_VEHICLETYPE_PRIVATE_ID = "_id";
            String KEY_VEHICLETYPE_TITLE = "title";
            String KEY_VEHICLETYPE_DESCRIPTION = "description";
            String KEY_VEHICLETYPE_KEY = "key";
            String KEY_VEHICLETYPE_ID = "vehicleTypeId";
        }

        interface Card {
            /**
             * Matches Params.KEY_CARD_TOKEN, just as KEY_END_DATE and KEY_TYPE match their Params
             * counterparts.
             */
            String KEY_TOKEN = "cardToken";
            String KEY_NAME = "cardName";
            String KEY_EMAIL = "email";
            String KEY_END_DATE = "endDate";
            /**
             * Replies spell this key cardLastfour while Params.KEY_CARD_LAST_FOUR sends
             * cardLastFour. JSON keys are case-sensitive, so the two constants are not
             * interchangeable.
             */
            String KEY_LAST_FOUR = "cardLastfour";
            String KEY_TYPE = "cardType";
            String KEY_CARD_ID = "cardId";
            String KEY_SERVICE_CHARGE_TYPE = "serviceChargeType";
            String KEY_SERVICE_CHARGE = "serviceCharge";
        }
    }

    /**
     * Only a success value that optInt reads as 1 counts. A missing key, a value of true or 2, or
     * a null json all give false.
     */
    public static boolean isResponseSuccessful(JSONObject json) {
        return json != null && json.optInt(JsonResponse.Common.KEY_SUCCESS) == 1;
    }
}
