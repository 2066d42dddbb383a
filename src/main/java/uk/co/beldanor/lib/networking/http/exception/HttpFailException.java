package uk.co.beldanor.lib.networking.http.exception;

/**
 * The server answered with an HTTP status other than 200.
 */
public class HttpFailException extends Exception {

    public HttpFailException(String message) {
        super(message);
    }
}
