package uk.co.beldanor.lib.db.entities;

import android.text.TextUtils;

/**
 * A vehicle type row of the vehicleType table. The field names are the server's JSON keys, so Gson
 * fills them directly.
 */
public class VehicleType {

    private long _id;
    private String vehicleTypeId;
    private String key;
    private String title;
    private String description;

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getVehicleTypeId() {
        return vehicleTypeId;
    }

    public void setVehicleTypeId(String vehicleTypeId) {
        this.vehicleTypeId = vehicleTypeId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * A type can be offered only with an id, a key to send and a title to show.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(vehicleTypeId) && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(title);
    }
}
