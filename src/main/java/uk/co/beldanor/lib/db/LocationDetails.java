/*
 * Parcelable holder for one location's ids, address text, coordinates and booking extras, plus
 * builders for HTTP parameter maps. Title and subtitle are derived from the comma-separated
 * description, and the google_search string resource changes how its parts are split between them.
 * They are cached in private fields that are not parcelled, so a restored copy recomputes them on
 * first use. preparePostParams reads those caches directly, so getTitle and getSubTitle must have
 * run on this object and on the destination first, or the text "null" is sent.
 */
package uk.co.beldanor.lib.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.utils.UiUtils;

public class LocationDetails implements Parcelable {

	public long _id;
	
	public long bookPickupId;
	public long bookPostCodeTaxiCompanyId;
	public long teleAtlasId;
	public String house;
	public String description;

    public int count;

	public String lastUsed;
	public boolean houseRequired;
	public String note;

    public int numberOfPassengers;

    public String vehicleType;

    public String vehicleTypeName;

    public double latitude;
    public double longitude;

    public String cardId;

    private String mDescriptionTitle;
    private String mDescriptionSubTitle;

    public String googleId;

    public static final String KEY_LOCATION = "location_item";


    public LocationDetails() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering, adding or removing
     * a field on only one side shifts every later value. houseRequired travels as an int where 1
     * means true.
     */
    private LocationDetails(Parcel in) {
        _id = in.readLong();
        bookPickupId = in.readLong();
        bookPostCodeTaxiCompanyId = in.readLong();
        teleAtlasId = in.readLong();
        house = in.readString();
        description = in.readString();
        count = in.readInt();
        lastUsed = in.readString();
        note = in.readString();
        numberOfPassengers = in.readInt();
        vehicleType = in.readString();
        vehicleTypeName = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        houseRequired = in.readInt() == 1;
        cardId = in.readString();
        googleId = in.readString();
    }

    public static final Creator<LocationDetails> CREATOR = new Creator<LocationDetails>() {
        @Override
        public LocationDetails createFromParcel(Parcel in) {
            return new LocationDetails(in);
        }

        @Override
        public LocationDetails[] newArray(int size) {
            return new LocationDetails[size];
        }
    };

	/*
	 * Builds the title from the comma separated description: the first part, or the first
	 * two parts when there are three or more and google search is off, prefixed by the house.
	 */
	public static String createTitle(String pDescription, String pHouse){
		// description must not be null, since split is called on it. Trailing empty parts are
		// dropped by split. With google search off, "Flat 2, High Street, London, AB1 2CD" and
		// house "12" give four parts, so the title text is "12, flat 2, high street" before
		// UiUtils.capitalize.
		String[] strings = pDescription.split(",");
		String result = "";

		if(strings.length < 3){
			result = strings[0].trim();
		}
		else
			if(Boolean.valueOf(AmberApp.getInstance().getString(R.string.google_search))){
				result = strings[0].trim();
			}else{
				result = strings[0].trim() + ", " + strings[1].trim();
			}

		return UiUtils.capitalize(getHouseDescript(pHouse) + result.toLowerCase());
	}

	private static String getHouseDescript(String pHouse){
		return TextUtils.isEmpty(pHouse) ? "" : pHouse.toLowerCase() + ", ";
	}

	public static String createSubTitle(String pDescription){

		// Joins parts from index from up to n - 1 with ", ", lower-casing all but the last part,
		// which is upper-cased. With google search off, "Flat 2, High Street, London, AB1 2CD"
		// starts at 2 and gives "london, AB1 2CD"; a two-part description starts at 1 and keeps
		// only the second part.
		String[] strings = pDescription.split(",");
		int n = strings.length, from = 2;

		if(strings.length < 3){
			from = 1;
		}

		// With google search on, a single part becomes the whole subtitle, upper-cased. Otherwise
		// the subtitle starts at part 1 and the last part is dropped, so four parts give "high
		// street, LONDON" and exactly two parts give an empty string.
		if(Boolean.valueOf(AmberApp.getInstance().getString(R.string.google_search))){
			if(strings.length == 1){
				from = 0;
			}else{
				from = 1;
				n--;
			}
		}

		StringBuilder sb = new StringBuilder();
		for(int i = from; i < n; i++){
			if(i == n - 1){
				sb.append(strings[i].toUpperCase().trim());
				break;
			}
			sb.append(strings[i].toLowerCase().trim());
			sb.append(", ");
		}

		return UiUtils.capitalize(sb.toString().trim());
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeLong(bookPickupId);
        dest.writeLong(bookPostCodeTaxiCompanyId);
        dest.writeLong(teleAtlasId);
        dest.writeString(house);
        dest.writeString(description);
        dest.writeInt(count);
        dest.writeString(lastUsed);
        dest.writeString(note);
        dest.writeInt(numberOfPassengers);
        dest.writeString(vehicleType);
        dest.writeString(vehicleTypeName);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(houseRequired ? 1 : 0);
        dest.writeString(cardId);
        dest.writeString(googleId);
    }

    public String getTitle(){
        return getTitle(false);
    }

    /**
     * Recomputes when the cache is empty or isRefresh is true. Pass true after changing
     * description or house, or the stale title is returned. An empty result is recomputed on every
     * call.
     */
    public String getTitle(boolean isRefresh){

        if(TextUtils.isEmpty(mDescriptionTitle) || isRefresh){
            mDescriptionTitle = createTitle(description, house);
        }
        return mDescriptionTitle;
    }

    public String getSubTitle(){
        return getSubTitle(false);
    }

    public String getSubTitle(boolean isRefresh){

        if(TextUtils.isEmpty(mDescriptionSubTitle) || isRefresh){
            mDescriptionSubTitle = createSubTitle(description);
        }
        return mDescriptionSubTitle;
    }

    /**
     * Null or empty strings and negative ids are left out of the map, while coordinates are always
     * added. Destination keys are added only when a destination is given, and email only when a
     * card is given.
     */
    public HashMap<String, String> preparePostParams(Card card, LocationDetails locationDetailsDest){
        HashMap<String, String> params = new HashMap<>();

        addParameter(params, "telephone", AmberApp.getSettings().getPhoneNumber());
        addParameter(params, "taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        addParameter(params, "uuid", AmberApp.getSettings().obtainUuid());
        addParameter(params, "bookTime", lastUsed);
        addParameter(params, "bookPickupId", bookPickupId);
        addParameter(params, "bookPostCodeTaxiCompanyId", bookPostCodeTaxiCompanyId);
        addParameter(params, "teleAtlasId", teleAtlasId);
        addParameter(params, "house", house);
        addParameter(params, "note", note);
        addParameter(params, "numberOfPassengers", numberOfPassengers);
        addParameter(params, "vehicle_type", vehicleType);
        addParameter(params, "pickupDescription", mDescriptionTitle + " " + mDescriptionSubTitle);
        addParameter(params, "pickupLatitude", latitude);
        addParameter(params, "pickupLongitude", longitude);

        if(locationDetailsDest != null){
            addParameter(params, "destDescription", locationDetailsDest.mDescriptionTitle + " " + locationDetailsDest.mDescriptionSubTitle);
            addParameter(params, "destLatitude", locationDetailsDest.latitude);
            addParameter(params, "destLongitude", locationDetailsDest.longitude);
        }

        addParameter(params, "cardId", cardId);

        if(card != null){
            addParameter(params, "email", card.email);
        }

        return params;
    }

    public HashMap<String, String> prepareZoneInfoParams(){
        return prepareCommonParams(bookPickupId, teleAtlasId, bookPostCodeTaxiCompanyId);
    }

    public HashMap<String, String> prepareZoneInfoParamsLocation(){
        return prepareCommonParams(latitude, longitude);
    }

    /**
     * Coordinates are always added, so an unset 0.0 is sent as "0.0".
     */
    public static HashMap<String, String> prepareCommonParams(double latitude, double longitude){
        HashMap<String, String> params = new HashMap<>();

        addParameter(params, "taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        addParameter(params, "latitude", latitude);
        addParameter(params, "longitude", longitude);

        return params;
    }

    /**
     * Ids below zero are left out, while 0 is sent as "0".
     */
    public static HashMap<String, String> prepareCommonParams(long bookPickUpId, long teleAtlasId, long bookPostCodeTaxiCompanyId){
        HashMap<String, String> params = new HashMap<>();

        addParameter(params, "taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        addParameter(params, "bookPickupId", bookPickUpId);
        addParameter(params, "bookPostCodeTaxiCompanyId", bookPostCodeTaxiCompanyId);
        addParameter(params, "teleAtlasId", teleAtlasId);

        return params;
    }

    /**
     * Keeps absent values out of the map entirely, so no key is sent with an empty value.
     */
    private static void addParameter(HashMap<String, String> params, String pKey, String pValue){
        if(pValue != null && !TextUtils.isEmpty(pValue))
            params.put(pKey, pValue);
    }

    /**
     * A negative id such as -1 is skipped, and any value from 0 upwards is sent in decimal.
     */
    private static void addParameter(HashMap<String, String> params, String pKey, long pValue){
        if(pValue >= 0)
        addParameter(params, pKey, String.valueOf(pValue));
    }

    /**
     * String.valueOf never yields an empty string for a double, so the key is always added,
     * including "NaN" for a NaN value.
     */
    private static void addParameter(HashMap<String, String> params, String pKey, double pValue){
        addParameter(params, pKey, String.valueOf(pValue));
    }
}
