package uk.co.beldanor.lib;

import java.util.HashMap;

import uk.co.beldanor.lib.networking.ServerFacade;

/**
 * Starts the stand-in dispatch server (stubs.dispatch.DispatchServer) once for the whole test JVM.
 * Robolectric loads the test code afresh in each sandbox (one per configuration), so the server
 * class is taken from the system class loader: every sandbox then shares the one server on
 * 127.0.0.1:443, and it runs on real time.
 */
public final class TestServer {

    private TestServer() {
    }

    /** The running server (a stubs.dispatch.DispatchServer of the system class loader). */
    public static Object get() {
        try {
            return ClassLoader.getSystemClassLoader().loadClass("stubs.dispatch.DispatchServer")
                    .getMethod("shared").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The stand-in dispatch server did not start", e);
        }
    }

    /** The registration code the server "sent by SMS" to this telephone and still waits for, or null. */
    public static String codeFor(String telephone) {
        return ask("codeFor", telephone);
    }

    /** The push device id the app last sent the server for this device uuid, or null. */
    public static String deviceIdFor(String uuid) {
        return ask("deviceIdFor", uuid);
    }

    private static String ask(String method, String argument) {
        Object server = get();
        try {
            return (String) server.getClass().getMethod(method, String.class).invoke(server, argument);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server's lowest fare from Leeds station (LS1 4DY) to Kirkgate Market; vehicle type "" for any. */
    public static double stationToKirkgateFare(String vehicleType, int passengers) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("pickupLatitude", "53.795");
        params.put("pickupLongitude", "-1.5474");
        params.put("destLatitude", "53.7974");
        params.put("destLongitude", "-1.5402");
        params.put("numberOfPassengers", String.valueOf(passengers));
        params.put("vehicle_type", vehicleType);
        return ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/quotev1", params)
                .getJSONArray("prices").getJSONObject(0).getDouble("minimumPrice");
    }
}
