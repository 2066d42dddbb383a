/*
 * Callbacks ZoneInfoLoadTask makes before the request, with the parsed result, and on HTTP
 * failure.
 */
package uk.co.beldanor.lib.activities.tasks.zoneinfo;

import uk.co.beldanor.lib.utils.ZoneInfo;

public interface OnZoneInfoTaskListener {
    void onZoneInfoTaskPreExecute();
    void onZoneInfoTaskPostExecute(ZoneInfo zoneInfo);
    void onNoNetworkError();
}
