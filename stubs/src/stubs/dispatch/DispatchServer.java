// Stand-in for the taxi company's dispatch server, the backend behind
// https://mobile.dispatch.example/api/ that the app's ServerFacade and its Retrofit interfaces
// (ICabbiAPI, PromotionAPI, VehicleSelectorAPI) call. The real one dispatches the drivers' cars; this
// one keeps users, registration codes, bookings, cards and push device ids in memory and computes
// each answer from the request and that state (addresses, zones, fleet, business accounts and promo
// codes come from Seed). It serves HTTPS on port 443 of the address that mobile.dispatch.example
// resolves to (127.0.0.1 in the hosts file made by build/prepare.sh), with the keystore made there
// (system property dispatch.keystore, password changeit). The registration code that the real
// server sends by SMS is written to standard output.
package stubs.dispatch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DispatchServer {

    private static final long MINUTE = 60000L, SLOT = 30 * MINUTE;
    private static DispatchServer shared;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final SimpleDateFormat bookTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK);
    private final SimpleDateFormat expiryFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.US);
    private final Map<String, User> users = new HashMap<>();            // by uuid
    private final Map<String, User> pending = new HashMap<>();          // by telephone, until the code comes back
    private final Map<String, String> deviceIds = new HashMap<>();      // uuid -> push device id
    private final Map<String, Booking> bookings = new LinkedHashMap<>(); // by reference
    private final Map<String, String> cards = new HashMap<>();          // cardId -> uuid of its owner
    private int lastReference = 100000, lastCard;
    private HttpsServer server;

    static final class User {
        String uuid, name = "", email = "", telephone = "", code;
        long since;
    }

    static final class Booking {
        String reference, uuid, telephone, pickup;
        double[] from, to;
        long time, created, assignedAt;
        Seed.Kind kind;
        Seed.Car car;
        Double total;
        int polls;
        boolean cancelled;
    }

    private static final class NotFound extends RuntimeException {
        NotFound(String message) {
            super(message);
        }
    }

    public static void main(String[] args) throws IOException {
        new DispatchServer().start();
        System.out.println("Stand-in dispatch server on https://mobile.dispatch.example/api/");
    }

    /** Starts one server for the whole JVM on the first call and returns it; tests share it. */
    public static synchronized DispatchServer shared() throws IOException {
        if (shared == null) {
            DispatchServer started = new DispatchServer();
            started.start();
            shared = started;
        }
        return shared;
    }

    public void start() throws IOException {
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("dispatch.keystore", "target/server/keystore.jks"))) {
            KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
            keys.load(in, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("mobile.dispatch.example"), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** The code waiting to be confirmed for this telephone (the one "sent by SMS"), or null. */
    public synchronized String codeFor(String telephone) {
        User user = pending.get(telephone);
        return user == null ? null : user.code;
    }

    /** The push device id the app last sent for this device uuid, or null. */
    public synchronized String deviceIdFor(String uuid) {
        return deviceIds.get(uuid);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        read(exchange.getRequestURI().getRawQuery(), p);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        read(body.toString("UTF-8"), p);
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        int status = 200;
        Object reply;
        try {
            reply = answer(path, p);
        } catch (NotFound e) {
            status = 404;
            reply = obj("message", e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            reply = obj("message", String.valueOf(e));
        }
        byte[] out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private Object answer(String path, Map<String, String> p) {
        switch (path) {
            case "private/mobileapp/register": return register(p);
            case "private/mobileapp/registercodev1": return registerCode(p);
            case "private/mobileapp/updatenotificationdeviceid": return updateDeviceId(p);
            case "private/mobileapp/updateUserDetails": return updateUserDetails(p);
            case "private/mobileapp/findv1": return find(p);
            case "private/mobileapp/quotev1": return quote(p);
            case "private/mobileapp/zoneinfo":
            case "private/mobileapp/zoneinfov1": return zoneInfo(p);
            case "private/mobileapp/book":
            case "private/mobileapp/bookv1": return book(p);
            case "private/mobileapp/retrievebooking":
            case "private/mobileapp/retrievebookingv1": return retrieveBooking(p);
            case "private/mobileapp/retrievebookingreference": return vehicleRegistration(p);
            case "private/mobileapp/cancelbooking": return cancel(p);
            case "private/mobileapp/locatevehicle": return locate(p);
            case "private/mobileapp/vehicle": return vehicleTypes();
            case "private/mobileapp/feedback": return feedback(p);
            case "private/mobileapp/registercardv1": return registerCard(p);
            case "private/mobileapp/deletecardv1": return deleteCard(p);
            case "private/mobileapp/cardtypeinfov1": return cardTypeInfo(p);
            case "private/mobileapp/account": return account(p);
            case "private/mobileapp/accountuser": return accountUser(p);
            case "private/mobileapp/multiquote": return multiQuote(p);
            case "private/promo/validate": return validatePromo(p);
            case "private/promo/referral": return referral(p);
            default: throw new NotFound("No such call: " + path);
        }
    }

    // ---- users

    private Object register(Map<String, String> p) {
        String name = s(p, "name"), telephone = s(p, "telephone"), uuid = s(p, "uuid");
        if (name.isEmpty()) {
            return failed("message", "Please give your name");
        }
        if (telephone.replaceAll("\\D", "").length() < 7) {
            return failed("message", "Please give a valid mobile number");
        }
        if (uuid.isEmpty()) {
            return failed("message", "The app sent no device id");
        }
        Map<String, Object> reply = obj("success", 1);
        String referral = s(p, "referralCode");
        if (!referral.isEmpty()) {
            User friend = referrer(referral);
            if (friend == null || friend.telephone.equals(telephone)) {
                return failed("message", "Referral code " + referral + " is not valid");
            }
            reply.put("voucher", voucher(promo(referral)));
        }
        User user = new User();
        user.uuid = uuid;
        user.name = name;
        user.email = s(p, "email");
        user.telephone = telephone;
        user.code = String.format(Locale.UK, "%04d", random.nextInt(10000));
        pending.put(telephone, user);
        deviceIds.put(uuid, s(p, "notificationDeviceId"));
        System.out.println("SMS code for " + telephone + ": " + user.code);
        return reply;
    }

    private Object registerCode(Map<String, String> p) {
        String telephone = s(p, "telephone");
        User user = pending.get(telephone);
        if (user == null) {
            return failed("message", "No registration is waiting for this number");
        }
        if (!user.code.equals(s(p, "registrationCode"))) {
            return failed("message", "That code is not right");
        }
        pending.remove(telephone);
        user.since = System.currentTimeMillis();
        users.put(user.uuid, user);
        // Pickups this number booked before, e.g. from an earlier phone.
        List<Object> addresses = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Booking b : bookings.values()) {
            if (b.telephone.equals(telephone) && !b.pickup.isEmpty() && seen.add(b.pickup)) {
                addresses.add(obj("latitude", b.from[0], "longitude", b.from[1], "description", b.pickup));
            }
        }
        return obj("success", 1, "registerAddresses", addresses);
    }

    private Object updateDeviceId(Map<String, String> p) {
        String uuid = s(p, "uuid"), id = s(p, "notificationDeviceId");
        if (uuid.isEmpty() || id.isEmpty()) {
            return failed("message", "No device id given");
        }
        deviceIds.put(uuid, id);
        return obj("success", 1);
    }

    private Object updateUserDetails(Map<String, String> p) {
        String uuid = s(p, "uuid"), name = s(p, "name");
        if (uuid.isEmpty() || name.isEmpty()) {
            return failed("message", "Please give your name");
        }
        User user = users.get(uuid);
        if (user == null) {
            user = new User();
            user.uuid = uuid;
            user.since = System.currentTimeMillis();
            users.put(uuid, user);
        }
        user.name = name;
        if (!s(p, "email").isEmpty()) {
            user.email = s(p, "email");
        }
        if (!s(p, "notificationDeviceId").isEmpty()) {
            deviceIds.put(uuid, s(p, "notificationDeviceId"));
        }
        return obj("success", 1, "user", obj("name", user.name, "email", user.email));
    }

    // ---- places, quotes, zones

    private Object find(Map<String, String> p) {
        String text = s(p, "findPickup");
        List<Object> found = new ArrayList<>();
        for (Seed.Place place : Seed.PLACES) {
            if (!text.isEmpty() && matches(place.description, text) && found.size() < 10) {
                found.add(obj("latitude", place.lat, "longitude", place.lon, "description", place.description));
            }
        }
        if (found.isEmpty()) {
            return failed("description", text.isEmpty() ? "null" : "No address found for \"" + text + "\""); // an empty search: no message
        }
        return obj("success", 1, "findAddresses", found);
    }

    private Object quote(Map<String, String> p) {
        double[] from = at(p, "pickupLatitude", "pickupLongitude"), to = at(p, "destLatitude", "destLongitude");
        if (from == null || zoneOf(from) == null) {
            return failed("description", "We do not cover that pickup address");
        }
        if (to == null) {
            return failed("description", "A quote needs a destination");
        }
        int passengers = i(p, "numberOfPassengers");
        List<Map<String, Object>> prices = new ArrayList<>();
        for (Seed.Kind kind : kinds(s(p, "vehicle_type"), passengers)) {
            double fare = fare(from, to, kind);
            prices.add(obj("description", kind.seats + " Seater", "minimumPrice", fare, "maximumPrice", round(fare * 1.2)));
        }
        if (prices.isEmpty()) {
            return failed("description", "No car takes " + passengers + " passengers");
        }
        Double discounted = discounted(s(p, "voucherify_code"), (Double) prices.get(0).get("minimumPrice"));
        if (discounted != null) {
            prices.get(0).put("priceAfterDiscount", discounted);
        }
        return obj("success", 1, "prices", prices);
    }

    private Object multiQuote(Map<String, String> p) {
        double[] from = at(p, "pickupLatitude", "pickupLongitude"), to = at(p, "destLatitude", "destLongitude");
        long now = System.currentTimeMillis();
        List<Object> vehicles = new ArrayList<>();
        for (Seed.Kind kind : Seed.KINDS) {
            if (from != null && zoneOf(from) != null && freeCar(kind, from, now) != null) {
                Map<String, Object> vehicle = obj("id", kind.id, "title", kind.title, "key", kind.key, "seats", kind.seats,
                        "wheelchair", kind.wheelchair, "executive", kind.executive, "saloon", kind.saloon);
                if (to != null) {
                    double fare = fare(from, to, kind);
                    vehicle.put("quote", obj("fixedFare", false, "minimumPrice", fare, "maximumPrice", round(fare * 1.2)));
                }
                vehicles.add(vehicle);
            }
        }
        return obj("vehicles", vehicles);
    }

    private Object zoneInfo(Map<String, String> p) {
        double[] where = at(p, "latitude", "longitude");
        int id = i(p, "bookPickupId");
        if (where == null && id >= 1 && id <= Seed.PLACES.length) {
            where = new double[] {Seed.PLACES[id - 1].lat, Seed.PLACES[id - 1].lon};
        }
        if (where == null) {
            return failed("description", "Unknown pickup");
        }
        Seed.Zone zone = zoneOf(where);
        if (zone == null) {
            return obj("success", 1, "zone", "-1", "waitTime", 0, "fullyBookedTimes", "");
        }
        // Minutes until the first car can be there: free cars drive at once, busy ones after their job.
        long now = System.currentTimeMillis(), first = Long.MAX_VALUE;
        for (Seed.Car car : Seed.CARS) {
            first = Math.min(first, Math.max(now, busyUntil(car, now)) + drive(km(new double[] {car.lat, car.lon}, where)));
        }
        Map<Long, Integer> perSlot = new TreeMap<>();
        for (Booking b : bookings.values()) {
            if (!b.cancelled && zoneOf(b.from) == zone) {
                perSlot.merge(b.time / SLOT, 1, Integer::sum);
            }
        }
        StringBuilder full = new StringBuilder();
        for (Map.Entry<Long, Integer> slot : perSlot.entrySet()) {
            if (slot.getValue() >= Seed.CARS.length) {
                full.append(full.length() == 0 ? "" : ",").append(slot.getKey() * SLOT).append('-').append((slot.getKey() + 1) * SLOT);
            }
        }
        return obj("success", 1, "zone", zone.code, "waitTime", 2 + (first - now) / MINUTE, "fullyBookedTimes", full.toString());
    }

    // ---- bookings

    private Object book(Map<String, String> p) {
        String pickup = s(p, "pickupDescription");
        double[] from = at(p, "pickupLatitude", "pickupLongitude");
        for (Seed.Place place : Seed.PLACES) {
            if (from == null && !pickup.isEmpty() && matches(place.description, pickup)) {
                from = new double[] {place.lat, place.lon};
            }
        }
        if (from == null) {
            return failed("description", "We could not find the pickup address");
        }
        Seed.Zone zone = zoneOf(from);
        if (zone == null) {
            return failed("description", "Sorry, we do not cover that pickup address");
        }
        long now = System.currentTimeMillis(), time = Math.max(now, parseTime(s(p, "bookTime")));
        int sameSlot = 0;
        for (Booking b : bookings.values()) {
            if (!b.cancelled && zoneOf(b.from) == zone && b.time / SLOT == time / SLOT) {
                sameSlot++;
                if (b.uuid.equals(s(p, "uuid")) && b.pickup.equals(pickup)) {
                    return failed("description", "null"); // held already: the app did not hear, and retrieves it
                }
            }
        }
        if (sameSlot >= Seed.CARS.length) {
            return failed("description", "Sorry, we are fully booked at that time");
        }
        int passengers = Math.max(1, i(p, "numberOfPassengers"));
        List<Seed.Kind> kinds = kinds(s(p, "vehicle_type"), passengers);
        if (kinds.isEmpty() || kinds.get(0).seats < passengers) {
            return failed("description", "No car of that type takes " + passengers + " passengers");
        }
        if (!s(p, "cardId").isEmpty() && !s(p, "uuid").equals(cards.get(s(p, "cardId")))) {
            return failed("description", "Unknown card");
        }
        if (!s(p, "account_id").isEmpty()) {
            String problem = accountProblem(s(p, "account_id"), s(p, "account_fields"));
            if (problem != null) {
                return failed("description", problem);
            }
        }
        Booking b = new Booking();
        b.reference = "R" + ++lastReference;
        b.uuid = s(p, "uuid");
        b.telephone = s(p, "telephone");
        b.pickup = pickup;
        b.from = from;
        b.to = at(p, "destLatitude", "destLongitude");
        b.time = time;
        b.created = now;
        b.kind = kinds.get(0);
        if (b.to != null) {
            double fare = fare(from, b.to, b.kind);
            Double discounted = discounted(s(p, "voucherify_code"), fare);
            b.total = discounted != null ? discounted : fare;
            // A tip the passenger chose is paid with the fare.
            b.total = round(b.total + (s(p, "tip_estimate").isEmpty() ? 0 : Double.parseDouble(s(p, "tip_estimate"))));
        }
        bookings.put(b.reference, b);
        return booked(b);
    }

    private Object retrieveBooking(Map<String, String> p) {
        Booking found = null;
        for (Booking b : bookings.values()) {
            if (!b.cancelled && b.uuid.equals(s(p, "uuid")) && b.pickup.equals(s(p, "pickupDescription"))
                    && b.time / SLOT == Math.max(System.currentTimeMillis(), parseTime(s(p, "bookTime"))) / SLOT) {
                found = b;
            }
        }
        return found == null ? failed("description", "We could not find that booking") : booked(found);
    }

    private Object vehicleRegistration(Map<String, String> p) {
        Booking b = bookingOf(p);
        if (b == null) {
            return failed("description", "Unknown booking");
        }
        assignCar(b);
        return obj("success", 1, "vehicleRegistration", b.car == null ? "-1" : b.car.registration);
    }

    private Object locate(Map<String, String> p) {
        Booking b = bookingOf(p);
        if (b == null || b.cancelled) {
            return failed("description", "No live booking with that reference");
        }
        assignCar(b);
        if (b.car == null) {
            return failed("description", "No car has been sent yet");
        }
        // The car drives from where it waited to the pickup.
        double[] start = {b.car.lat, b.car.lon};
        long leg = drive(km(start, b.from));
        double done = leg == 0 ? 1 : Math.min(1, (System.currentTimeMillis() - b.assignedAt) / (double) leg);
        return obj("success", 1, "vehicleRegistration", b.car.registration,
                "latitude", start[0] + (b.from[0] - start[0]) * done, "longitude", start[1] + (b.from[1] - start[1]) * done);
    }

    private Object cancel(Map<String, String> p) {
        Booking b = bookingOf(p);
        if (b == null) {
            return failed("description", "Unknown booking");
        }
        if (b.cancelled) {
            return failed("description", "This booking is already cancelled");
        }
        if (b.car != null && finish(b) <= System.currentTimeMillis()) {
            return failed("description", "This journey has already ended");
        }
        b.cancelled = true;
        return obj("success", 1, "reference", b.reference);
    }

    private Object vehicleTypes() {
        List<Object> vehicles = new ArrayList<>();
        for (Seed.Kind kind : Seed.KINDS) {
            vehicles.add(obj("vehicleTypeId", kind.id, "key", kind.key, "title", kind.title, "description", kind.description));
        }
        return obj("success", 1, "vehicles", vehicles);
    }

    private Object feedback(Map<String, String> p) {
        int rating = i(p, "rating");
        if (s(p, "feedback").isEmpty() && rating == 0) {
            return failed("reply", "Please write a few words or give a rating");
        }
        String reply = rating >= 4 ? "Thank you, we are glad you enjoyed your journey"
                : rating >= 1 && rating <= 2 ? "We are sorry your journey was not better; our team will look into it"
                : "Thank you for your feedback";
        Booking b = bookingOf(p);
        return obj("success", 1, "reply", b == null ? reply : reply + " (booking " + b.reference + ")");
    }

    // ---- cards (the server keeps the card token; it takes no payment)

    private Object registerCard(Map<String, String> p) {
        String uuid = s(p, "uuid"), end = s(p, "endDate");
        if (uuid.isEmpty() || s(p, "cardToken").isEmpty() || !s(p, "cardLastFour").matches("\\d{4}") || !end.matches("\\d{4}")) {
            return failed("description", "Card details are missing");
        }
        Calendar now = Calendar.getInstance();
        int year = 2000 + Integer.parseInt(end.substring(2)), month = Integer.parseInt(end.substring(0, 2));
        if (year < now.get(Calendar.YEAR) || year == now.get(Calendar.YEAR) && month < now.get(Calendar.MONTH) + 1) {
            return failed("description", "This card has expired");
        }
        String id = "CARD" + ++lastCard;
        cards.put(id, uuid);
        return obj("success", 1, "cardId", id);
    }

    private Object deleteCard(Map<String, String> p) {
        if (!s(p, "uuid").equals(cards.get(s(p, "cardId")))) {
            return failed("description", "Unknown card");
        }
        cards.remove(s(p, "cardId"));
        return obj("success", 1);
    }

    /**
     * Credit cards (Visa 1, Mastercard 2) carry a fixed charge, Amex (8) a percentage, debit cards none.
     * The amount goes under "serviceCharge", its kind under "serviceChargeType".
     */
    private Object cardTypeInfo(Map<String, String> p) {
        int type = i(p, "cardType");
        String charge = type == 8 ? "2.5" : type == 1 || type == 2 ? "0.50" : "";
        String chargeType = type == 8 ? "PERCENTAGE" : type == 1 || type == 2 ? "ABSOLUTE" : "";
        return obj("success", 1, "serviceCharge", charge, "serviceChargeType", chargeType);
    }

    // ---- business accounts

    private Object account(Map<String, String> p) {
        for (Seed.Account account : Seed.ACCOUNTS) {
            if (account.identifier.equalsIgnoreCase(s(p, "account_identifier"))) {
                List<Object> users = new ArrayList<>(), fields = new ArrayList<>();
                for (Seed.AccountUser user : account.users) {
                    users.add(obj("user_id", user.id, "name", user.name));
                }
                for (Seed.Field field : account.fields) {
                    List<Object> values = new ArrayList<>();
                    for (String value : field.values) {
                        values.add(obj("val", value));
                    }
                    fields.add(obj("id", field.id, "title", field.title, "description", field.description,
                            "type", values.isEmpty() ? "text" : "select", "required", field.required, "values", values));
                }
                return obj("success", "1", "account", obj("id", account.id, "name", account.name, "type", account.type,
                        "ref", account.ref, "users", users, "account_fields", fields));
            }
        }
        return obj("success", "0", "message", "No account " + s(p, "account_identifier"));
    }

    private Object accountUser(Map<String, String> p) {
        Seed.Account account = accountById(s(p, "account_id"));
        for (Seed.AccountUser user : account == null ? new Seed.AccountUser[0] : account.users) {
            if (user.id.equals(s(p, "user_id")) && user.password.equals(s(p, "password"))) {
                return obj("success", "1", "accountUser", obj("user_id", user.id, "name", user.name));
            }
        }
        return obj("success", "0", "message", "Wrong user or password");
    }

    /** Why the account cannot take this booking, or null. fieldsJson maps field ids to answers. */
    private String accountProblem(String accountId, String fieldsJson) {
        Seed.Account account = accountById(accountId);
        if (account == null) {
            return "Unknown business account";
        }
        Map<?, ?> answers = fieldsJson.isEmpty() ? Collections.emptyMap() : gson.fromJson(fieldsJson, Map.class);
        for (Seed.Field field : account.fields) {
            Object value = answers.get(field.id);
            String answer = value == null ? "" : value.toString().trim();
            if (answer.isEmpty() && field.required == 1) {
                return "Please give the " + field.title + " for " + account.name;
            }
            if (!answer.isEmpty() && field.values.length > 0 && !Arrays.asList(field.values).contains(answer)) {
                return answer + " is not a " + field.title + " of " + account.name;
            }
        }
        return null;
    }

    private static Seed.Account accountById(String id) {
        for (Seed.Account account : Seed.ACCOUNTS) {
            if (account.id.equals(id)) {
                return account;
            }
        }
        return null;
    }

    // ---- promotions

    private Object validatePromo(Map<String, String> p) {
        Seed.Promo promo = promo(s(p, "voucherify_code"));
        if (promo == null) {
            throw new NotFound("Unknown voucher " + s(p, "voucherify_code"));
        }
        return obj("voucher", voucher(promo));
    }

    private Object referral(Map<String, String> p) {
        User user = users.get(s(p, "uuid"));
        for (User other : users.values()) {
            if (user == null && !other.telephone.isEmpty() && other.telephone.equals(s(p, "telephone"))) {
                user = other;
            }
        }
        if (user == null) {
            throw new NotFound("Unknown user");
        }
        return obj("referral", obj("code", referralCode(user)));
    }

    /** A seed promo, or a registered user's referral code, which gives 5.00 off for a year. */
    private Seed.Promo promo(String code) {
        for (Seed.Promo promo : Seed.PROMOS) {
            if (promo.code.equalsIgnoreCase(code)) {
                return promo;
            }
        }
        User friend = referrer(code);
        return friend == null ? null : new Seed.Promo(referralCode(friend), "Invited by " + friend.name,
                "5.00 off your first ride", 1, 5, friend.since + 365 * 24 * 60 * MINUTE);
    }

    private Map<String, Object> voucher(Seed.Promo promo) {
        return obj("code", promo.code, "title", promo.title, "description", promo.description,
                "valid", promo.expires > System.currentTimeMillis(), "expiration", expiryFormat.format(new Date(promo.expires)),
                "type", 0, "discount", obj("type", promo.type, "off", promo.off));
    }

    /** The price after a valid voucher, or null without one. */
    private Double discounted(String code, double price) {
        Seed.Promo promo = code.isEmpty() ? null : promo(code);
        if (promo == null || promo.expires <= System.currentTimeMillis()) {
            return null;
        }
        return promo.type == 0 ? 0.0 : round(promo.type == 1 ? Math.max(0, price - promo.off) : price * (100 - promo.off) / 100);
    }

    private User referrer(String code) {
        for (User user : users.values()) {
            if (referralCode(user).equalsIgnoreCase(code)) {
                return user;
            }
        }
        return null;
    }

    /** Up to four letters of the name and the last four digits of the telephone, e.g. JANE0123. */
    private static String referralCode(User user) {
        String letters = user.name.toUpperCase(Locale.UK).replaceAll("[^A-Z]", "");
        String digits = user.telephone.replaceAll("\\D", "");
        return (letters.isEmpty() ? "RIDE" : letters.substring(0, Math.min(4, letters.length())))
                + digits.substring(Math.max(0, digits.length() - 4));
    }

    // ---- cars

    /** A car is sent on the second poll of the booking, or a minute after it was made. */
    private void assignCar(Booking b) {
        long now = System.currentTimeMillis();
        if (b.car != null || b.cancelled || ++b.polls < 2 && now - b.created < MINUTE) {
            return;
        }
        b.car = freeCar(b.kind, b.from, now);
        b.assignedAt = now;
    }

    /** The nearest car of this kind (any kind if null) that has no job at the time given. */
    private Seed.Car freeCar(Seed.Kind kind, double[] near, long time) {
        Seed.Car best = null;
        for (Seed.Car car : Seed.CARS) {
            if ((kind == null || car.kind == kind) && busyUntil(car, time) <= time
                    && (best == null || km(new double[] {car.lat, car.lon}, near) < km(new double[] {best.lat, best.lon}, near))) {
                best = car;
            }
        }
        return best;
    }

    /** When the car is free again from the job it has at the time given; 0 when it has none then. */
    private long busyUntil(Seed.Car car, long time) {
        long until = 0;
        for (Booking b : bookings.values()) {
            if (b.car == car && !b.cancelled && Math.max(b.assignedAt, b.time) <= time && time < finish(b)) {
                until = Math.max(until, finish(b));
            }
        }
        return until;
    }

    /** When the car of the booking is free again: the drive to the pickup, then the trip (30 minutes without a destination). */
    private static long finish(Booking b) {
        long start = Math.max(b.assignedAt, b.time) + drive(km(new double[] {b.car.lat, b.car.lon}, b.from));
        return start + (b.to == null ? 30 * MINUTE : drive(km(b.from, b.to)));
    }

    private Booking bookingOf(Map<String, String> p) {
        Booking b = bookings.get(s(p, "reference"));
        return b != null && (s(p, "uuid").isEmpty() || b.uuid.equals(s(p, "uuid"))) ? b : null;
    }

    private Map<String, Object> booked(Booking b) {
        Map<String, Object> reply = obj("success", 1, "bookCustomerReference", "C" + b.reference.substring(1),
                "bookReference", b.reference, "bookTime", bookTimeFormat.format(new Date(b.time)));
        if (b.total != null) {
            reply.put("bookingTotal", b.total);
        }
        return reply;
    }

    private long parseTime(String text) {
        try {
            return bookTimeFormat.parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    // ---- arithmetic and plumbing

    /** Every word of the text (spaces ignored, so "ls14dy" finds "LS1 4DY") is in the description. */
    private static boolean matches(String description, String text) {
        String flat = description.toLowerCase(Locale.UK).replace(" ", "");
        for (String word : text.toLowerCase(Locale.UK).split("[\\s,]+")) {
            if (!flat.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static Seed.Zone zoneOf(double[] where) {
        Seed.Zone best = null;
        for (Seed.Zone zone : Seed.ZONES) {
            double d = km(where, new double[] {zone.lat, zone.lon});
            if (d <= zone.radiusKm && (best == null || d < km(where, new double[] {best.lat, best.lon}))) {
                best = zone;
            }
        }
        return best;
    }

    /** The requested type, or else the cheapest type of each size that takes the passengers, smallest first. */
    private static List<Seed.Kind> kinds(String wanted, int passengers) {
        List<Seed.Kind> result = new ArrayList<>();
        for (Seed.Kind kind : Seed.KINDS) {
            if (kind.key.equalsIgnoreCase(wanted) || kind.id.equals(wanted)) {
                return Collections.singletonList(kind);
            }
            if (kind.seats >= passengers && (result.isEmpty() || result.get(result.size() - 1).seats != kind.seats)) {
                result.add(kind);
            }
        }
        return result;
    }

    /** 3.00 plus 1.80 a km by road (a quarter longer than straight), at least 5.00, times the vehicle's factor. */
    private static double fare(double[] from, double[] to, Seed.Kind kind) {
        return round(Math.max(5.0, 3.0 + 1.8 * km(from, to) * 1.25) * kind.factor);
    }

    /** Milliseconds to drive this far at 30 km/h. */
    private static long drive(double km) {
        return (long) (km * 2 * MINUTE);
    }

    private static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static void read(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static String s(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value.trim();
    }

    private static int i(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(s(p, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The point, or null when missing, unreadable or 0,0. */
    private static double[] at(Map<String, String> p, String lat, String lon) {
        try {
            double a = Double.parseDouble(s(p, lat)), b = Double.parseDouble(s(p, lon));
            return a == 0 && b == 0 ? null : new double[] {a, b};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, Object> failed(String key, String text) {
        return obj("success", 0, key, text);
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int k = 0; k < keysAndValues.length; k += 2) {
            map.put((String) keysAndValues[k], keysAndValues[k + 1]);
        }
        return map;
    }
}
