package uk.co.beldanor.lib.activities.vehicleselector;

/**
 * Java class housing constants used as intent extra keys.
 */
public final class VehicleSelectorConstants {
    /** The extra key for the vehicle types request passed to the vehicle selector. */
    public static final String VEHICLE_TYPES_REQUEST = "vehicleTypesRequest";

    /**
     * Result extras. PASSENGER_NUMBER is present on every RESULT_OK; VEHICLE_TYPE is present only
     * when a vehicle was selected.
     */
    public static final String PASSENGER_NUMBER = "PassengerNumber";
    public static final String VEHICLE_TYPE = "VehicleType";

    private VehicleSelectorConstants() {
        throw new AssertionError("Instantiating utility class.");
    }

}
