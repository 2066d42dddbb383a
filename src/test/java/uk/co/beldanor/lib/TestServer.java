package uk.co.beldanor.lib;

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
        Object server = get();
        try {
            return (String) server.getClass().getMethod("codeFor", String.class).invoke(server, telephone);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
