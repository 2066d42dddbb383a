// Seed data of the stand-in dispatch server (DispatchServer), not the taxi company's own: a few Leeds
// addresses with their coordinates, the zones served, the vehicle types and cars, two business
// accounts with their users, and some promo codes.
package stubs.dispatch;

import java.time.LocalDate;
import java.time.ZoneId;

final class Seed {

    private Seed() {
    }

    static final class Place {
        final String description;
        final double lat, lon;

        Place(String description, double lat, double lon) {
            this.description = description;
            this.lat = lat;
            this.lon = lon;
        }
    }

    static final class Zone {
        final String code;
        final double lat, lon, radiusKm;

        Zone(String code, double lat, double lon, double radiusKm) {
            this.code = code;
            this.lat = lat;
            this.lon = lon;
            this.radiusKm = radiusKm;
        }
    }

    /** A vehicle type; factor multiplies the saloon fare. */
    static final class Kind {
        final String id, key, title, description;
        final int seats;
        final boolean wheelchair, executive, saloon;
        final double factor;

        Kind(String id, String key, String title, String description, int seats, boolean wheelchair,
             boolean executive, boolean saloon, double factor) {
            this.id = id;
            this.key = key;
            this.title = title;
            this.description = description;
            this.seats = seats;
            this.wheelchair = wheelchair;
            this.executive = executive;
            this.saloon = saloon;
            this.factor = factor;
        }
    }

    /** A car of the fleet and the place it waits at. */
    static final class Car {
        final String registration;
        final Kind kind;
        final double lat, lon;

        Car(String registration, Kind kind, double lat, double lon) {
            this.registration = registration;
            this.kind = kind;
            this.lat = lat;
            this.lon = lon;
        }
    }

    static final class AccountUser {
        final String id, name, password;

        AccountUser(String id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }
    }

    /** A detail an account asks for on each booking; with values it is a choice among them. */
    static final class Field {
        final String id, title, description;
        final int required;
        final String[] values;

        Field(String id, String title, String description, int required, String... values) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.required = required;
            this.values = values;
        }
    }

    static final class Account {
        final String id, identifier, name, type, ref;
        final AccountUser[] users;
        final Field[] fields;

        Account(String id, String identifier, String name, String type, String ref, AccountUser[] users, Field[] fields) {
            this.id = id;
            this.identifier = identifier;
            this.name = name;
            this.type = type;
            this.ref = ref;
            this.users = users;
            this.fields = fields;
        }
    }

    /** A voucher; type is the app's DiscountType ordinal (0 UNIT_OFF, 1 AMOUNT_OFF, 2 PERCENT_OFF). */
    static final class Promo {
        final String code, title, description;
        final int type;
        final double off;
        final long expires;

        Promo(String code, String title, String description, int type, double off, long expires) {
            this.code = code;
            this.title = title;
            this.description = description;
            this.type = type;
            this.off = off;
            this.expires = expires;
        }
    }

    static final Place[] PLACES = {
            new Place("Leeds Railway Station, New Station Street, Leeds LS1 4DY", 53.7950, -1.5474),
            new Place("Trinity Leeds, Albion Street, Leeds LS1 5AT", 53.7961, -1.5446),
            new Place("12 Park Square East, Leeds LS1 2NE", 53.7989, -1.5531),
            new Place("Leeds General Infirmary, Great George Street, Leeds LS1 3EX", 53.8016, -1.5526),
            new Place("Kirkgate Market, Vicar Lane, Leeds LS2 7HY", 53.7974, -1.5402),
            new Place("University of Leeds, Woodhouse Lane, Leeds LS2 9JT", 53.8067, -1.5550),
            new Place("First Direct Arena, Arena Way, Leeds LS2 8BY", 53.8029, -1.5419),
            new Place("Royal Armouries Museum, Armouries Drive, Leeds LS10 1LT", 53.7919, -1.5323),
            new Place("Headingley Stadium, St Michael's Lane, Leeds LS6 3BR", 53.8177, -1.5820),
            new Place("Kirkstall Abbey, Abbey Road, Leeds LS5 3EH", 53.8203, -1.6069),
            new Place("Roundhay Park, Mansion Lane, Leeds LS8 2HH", 53.8385, -1.4989),
            new Place("St James's University Hospital, Beckett Street, Leeds LS9 7TF", 53.8075, -1.5204),
            new Place("Elland Road Stadium, Elland Road, Leeds LS11 0ES", 53.7778, -1.5722),
            new Place("White Rose Shopping Centre, Dewsbury Road, Leeds LS11 8LU", 53.7587, -1.5757),
            new Place("Temple Newsam House, Temple Newsam Road, Leeds LS15 0AE", 53.7844, -1.4597),
            new Place("Leeds Bradford Airport, Whitehouse Lane, Yeadon LS19 7TU", 53.8659, -1.6606),
    };

    static final Zone[] ZONES = {
            new Zone("LS1", 53.7965, -1.5478, 2.5),
            new Zone("LS6", 53.8200, -1.5780, 3.0),
            new Zone("LS8", 53.8350, -1.5000, 3.5),
            new Zone("LS11", 53.7700, -1.5650, 3.5),
            new Zone("LS15", 53.7950, -1.4650, 4.0),
            new Zone("LS19", 53.8659, -1.6606, 3.0),
    };

    /** By size, the cheapest first within a size. */
    static final Kind[] KINDS = {
            new Kind("1", "saloon", "Saloon", "Up to 4 passengers", 4, false, false, true, 1.0),
            new Kind("2", "estate", "Estate", "Up to 4 passengers with luggage", 4, false, false, false, 1.15),
            new Kind("3", "wheelchair", "Wheelchair accessible", "Up to 4 passengers, ramp access", 4, true, false, false, 1.4),
            new Kind("4", "executive", "Executive", "Up to 4 passengers in comfort", 4, false, true, true, 1.8),
            new Kind("5", "mpv", "MPV", "Up to 6 passengers", 6, false, false, false, 1.4),
            new Kind("6", "minibus", "Minibus", "Up to 8 passengers", 8, false, false, false, 1.9),
    };

    static final Car[] CARS = {
            new Car("YJ19 KTX", KINDS[0], 53.7990, -1.5490),
            new Car("YK68 PNB", KINDS[0], 53.8150, -1.5700),
            new Car("YD20 HRM", KINDS[1], 53.7800, -1.5600),
            new Car("YG18 WVR", KINDS[2], 53.7970, -1.5400),
            new Car("YR22 EXL", KINDS[3], 53.8000, -1.5450),
            new Car("YA70 LMN", KINDS[4], 53.8300, -1.5100),
            new Car("YP17 BSD", KINDS[5], 53.7900, -1.5500),
    };

    static final Account[] ACCOUNTS = {
            new Account("101", "ACME", "Acme Logistics Ltd", "business", "ACM-0001",
                    new AccountUser[] {new AccountUser("7", "Jane Smith", "jane123"), new AccountUser("8", "Tom Brown", "tom123")},
                    new Field[] {new Field("po", "PO number", "Purchase order number", 1),
                            new Field("dept", "Department", "Cost centre", 0, "Sales", "Operations", "Finance")}),
            new Account("102", "GLOBEX", "Globex Corporation", "corporate", "GLX-0042",
                    new AccountUser[] {new AccountUser("21", "Ana Lee", "ana123")},
                    new Field[] {new Field("project", "Project code", "Code of the project to charge", 0)}),
    };

    static final Promo[] PROMOS = {
            new Promo("WELCOME5", "Welcome", "5.00 off your next ride", 1, 5, endOf("2030-12-31")),
            new Promo("TENOFF", "10% off", "10% off your next ride", 2, 10, endOf("2030-12-31")),
            new Promo("FREERIDE", "Free ride", "One free ride", 0, 1, endOf("2030-12-31")),
            new Promo("SUMMER19", "Summer 2019", "3.00 off summer rides", 1, 3, endOf("2019-09-30")),
    };

    private static long endOf(String day) {
        return LocalDate.parse(day).atTime(23, 59, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
