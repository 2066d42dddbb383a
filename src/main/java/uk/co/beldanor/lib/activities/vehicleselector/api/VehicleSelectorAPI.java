/*
 * Declares the Retrofit calls that fetch vehicle types with price quotes from one endpoint. Each
 * returns an RxJava Observable that wraps the full Response, so callers can check the HTTP status
 * as well as read the parsed VehicleTypesResponse.
 */
package uk.co.beldanor.lib.activities.vehicleselector.api;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesResponse;

public interface VehicleSelectorAPI {

    @GET("private/mobileapp/multiquote")
    Observable<Response<VehicleTypesResponse>> getVehicleTypes(
            @Query("pickupLatitude") String lat,
            @Query("pickupLongitude") String lon,
            @Query("uuid") String uuid,
            @Query("taxiCompanyId") String companyId
    );

    /**
     * Same request with the destination coordinates added; the pickup-only overload leaves them
     * out of the query.
     */
    @GET("private/mobileapp/multiquote")
    Observable<Response<VehicleTypesResponse>> getVehicleTypes(
            @Query("pickupLatitude") String fromLat,
            @Query("pickupLongitude") String fromLon,
            @Query("destLatitude") String toLat,
            @Query("destLongitude") String toLon,
            @Query("uuid") String uuid,
            @Query("taxiCompanyId") String companyId
    );
}
