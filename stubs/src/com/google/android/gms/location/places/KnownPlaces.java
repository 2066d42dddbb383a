// Stand-in for the Google Places service behind Places.GeoDataApi (not served by any registry). It
// searches a small fixed list of named places in and around Leeds with their coordinates. A prediction
// matches when every word of the query occurs in the place's name or address (ignoring case);
// places inside the given bounds come first, at most five results. A place's id is made from its
// name, e.g. "leeds-railway-station".
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Answers autocomplete and place-by-id queries from the fixed PLACES table on the device instead
 * of Google's Places server. Results therefore depend only on this list, its order and the match
 * rules.
 */
class KnownPlaces implements GeoDataApi {

    private static final int MAX_PREDICTIONS = 5;

    static final Entry[] PLACES = {
            new Entry("Leeds Railway Station", "New Station Street, Leeds LS1 4DY, UK", 53.7950, -1.5476),
            new Entry("Leeds Bradford Airport", "Whitehouse Lane, Yeadon, Leeds LS19 7TU, UK", 53.8659, -1.6606),
            new Entry("Leeds General Infirmary", "Great George Street, Leeds LS1 3EX, UK", 53.8018, -1.5520),
            new Entry("St James's University Hospital", "Beckett Street, Leeds LS9 7TF, UK", 53.8070, -1.5200),
            new Entry("University of Leeds", "Woodhouse Lane, Leeds LS2 9JT, UK", 53.8067, -1.5550),
            new Entry("Headingley Stadium", "St Michael's Lane, Leeds LS6 3BR, UK", 53.8176, -1.5822),
            new Entry("Elland Road Stadium", "Elland Road, Leeds LS11 0ES, UK", 53.7778, -1.5722),
            new Entry("First Direct Arena", "Arena Way, Leeds LS2 8BY, UK", 53.8029, -1.5428),
            new Entry("Trinity Leeds", "Albion Street, Leeds LS1 5AT, UK", 53.7966, -1.5441),
            new Entry("Leeds Kirkgate Market", "Vicar Lane, Leeds LS2 7HY, UK", 53.7975, -1.5392),
            new Entry("Royal Armouries Museum", "Armouries Drive, Leeds LS10 1LT, UK", 53.7919, -1.5325),
            new Entry("Roundhay Park", "Princes Avenue, Leeds LS8 2ER, UK", 53.8386, -1.4986),
            new Entry("Kirkstall Abbey", "Abbey Road, Leeds LS5 3EH, UK", 53.8210, -1.6071),
            new Entry("Bradford Interchange", "Bridge Street, Bradford BD1 1TU, UK", 53.7910, -1.7500),
            new Entry("York Railway Station", "Station Road, York YO24 1AB, UK", 53.9580, -1.0930),
    };

    @Override
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
            LatLngBounds bounds, AutocompleteFilter filter) {
        List<Entry> inside = new ArrayList<>();
        List<Entry> outside = new ArrayList<>();
        if (!client.isConnected()) {
            return new PendingResult<>(new AutocompletePredictionBuffer(
                    new Status(Status.API_NOT_CONNECTED, "API_NOT_CONNECTED"), inside));
        }
        String[] words = (query == null ? "" : query).trim().toLowerCase(Locale.UK).split("\\s+");
        for (Entry place : PLACES) {
            // An empty or blank query splits into one empty word, so it matches nothing and gives
            // an empty buffer with a success status.
            if (words[0].isEmpty() || !place.matches(words)) {
                continue;
            }
            if (bounds == null || bounds.contains(place.mLatLng)) {
                inside.add(place);
            } else {
                outside.add(place);
            }
        }
        inside.addAll(outside);
        List<Entry> found = inside.subList(0, Math.min(MAX_PREDICTIONS, inside.size()));
        return new PendingResult<>(new AutocompletePredictionBuffer(new Status(Status.SUCCESS), found));
    }

    @Override
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        if (placeIds == null || placeIds.length == 0) {
            throw new IllegalArgumentException("placeIds must not be empty");
        }
        List<Entry> found = new ArrayList<>();
        for (String id : placeIds) {
            if (id == null || id.isEmpty()) {
                throw new IllegalArgumentException("placeId must not be null or empty");
            }
            for (Entry place : PLACES) {
                if (place.mId.equals(id)) {
                    found.add(place);
                }
            }
        }
        Status status;
        if (!client.isConnected()) {
            status = new Status(Status.API_NOT_CONNECTED, "API_NOT_CONNECTED");
            found.clear();
        } else if (found.size() < placeIds.length) {
            status = new Status(Status.ERROR, "NOT_FOUND");
        } else {
            status = new Status(Status.SUCCESS);
        }
        return new PendingResult<>(new PlaceBuffer(status, found));
    }

    static final class Entry implements Place, AutocompletePrediction {
        final String mId;
        final String mName;
        final String mAddress;
        final LatLng mLatLng;

        Entry(String name, String address, double latitude, double longitude) {
            // Ids are slugs of the names rather than the opaque ids the service issues. For
            // example, "St James's University Hospital" loses the apostrophe, and each run of
            // other characters becomes a dash, giving "st-jamess-university-hospital".
            mId = name.toLowerCase(Locale.UK).replace("'", "").replaceAll("[^a-z0-9]+", "-");
            mName = name;
            mAddress = address;
            mLatLng = new LatLng(latitude, longitude);
        }

        boolean matches(String[] words) {
            String text = (mName + " " + mAddress).toLowerCase(Locale.UK);
            for (String word : words) {
                if (!text.contains(word)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String getPlaceId() {
            return mId;
        }

        @Override
        public String getDescription() {
            return mName + ", " + mAddress;
        }

        @Override
        public LatLng getLatLng() {
            return mLatLng;
        }
    }
}
