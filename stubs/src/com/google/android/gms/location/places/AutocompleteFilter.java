// Stand-in for Google Play services' com.google.android.gms.location.places.AutocompleteFilter (not
// served by any registry). The app passes null; the stand-in search has no filters.
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}
