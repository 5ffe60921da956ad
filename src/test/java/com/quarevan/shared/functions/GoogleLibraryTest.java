/*
 * Calls DISTANCE against a local HTTP stub instead of the real directions service. The stub starts
 * on a free loopback port, and a system property points the library's base URL at it. The property
 * is cleared and the server stopped in a finally block, so later tests are not sent to the stub.
 * The shared helper calls the function as a rule would.
 */
package com.quarevan.shared.functions;

import static org.junit.jupiter.api.Assertions.*;

import com.quarevan.shared.functions.stub.DirectionsServer;
import com.quarevan.shared.ruleparser.ParseException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

class GoogleLibraryTest {
    /**
     * The system property that overrides the library's base URL; it is set before each call and
     * cleared afterwards.
     */
    static final String BASE_URL = "com.quarevan.shared.functions.GoogleLibrary.baseUrl";

    @Test
    void distanceFromTheDirectionsService() throws Exception {
        // Port 0 lets the system choose a free port, which is read back on the next line to build
        // the URL.
        HttpServer server = DirectionsServer.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        System.setProperty(BASE_URL, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // Origin and destination are given as "latitude,longitude" text, and the distance
            // comes back in metres as a Long.
            Object metres = FunctionLibrariesTest.call("DISTANCE", "51.5074,-0.1278", "48.8566,2.3522");
            // Integer division by 1000 keeps whole kilometres, so small differences in metres do
            // not matter.
            assertEquals(343L, (Long) metres / 1000);

            // The extra third argument reaches the three-argument form; a service status other
            // than success becomes a ParseException that names that status.
            ParseException e = assertThrows(ParseException.class,
                () -> FunctionLibrariesTest.call("DISTANCE", "Nowhere Street", "48.8566,2.3522", "key"));
            assertEquals("Status returned is NOT_FOUND", e.getMessage());
        } finally {
            System.clearProperty(BASE_URL);
            // A delay of zero stops the server at once.
            server.stop(0);
        }
    }
}
