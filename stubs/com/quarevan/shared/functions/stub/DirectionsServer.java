// Stand-in for the Google Maps Directions web service, which cannot be reached here: a small
// local HTTP server for GoogleLibrary's DISTANCE. It answers GET /maps/api/directions/xml with the
// reply format GoogleLibrary reads, giving the great-circle distance between origin and destination
// written as "lat,lng"; any other address gets the NOT_FOUND status. No routing, no key check.
// Point the library at it with -Dcom.quarevan.shared.functions.GoogleLibrary.baseUrl=http://127.0.0.1:<port>
package com.quarevan.shared.functions.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class DirectionsServer {
    /** Mean earth radius in metres. */
    private static final double EARTH_RADIUS = 6371008.8;

    /**
     * Starts the stand-in on the given address; port 0 picks a free one. Stop it with stop(0).
     */
    public static HttpServer start(InetSocketAddress address) throws IOException {
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/maps/api/directions/xml", DirectionsServer::answer);
        server.start();
        return server;
    }

    /** Runs the stand-in on the loopback address at the port given as the only argument. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])));
        System.out.println("Directions stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String origin = null;
        String destination = null;
        String query = exchange.getRequestURI().getRawQuery();
        if( query != null ) {
            for( String pair : query.split("&")) {
                int idx = pair.indexOf('=');
                String name = idx < 0 ? pair : pair.substring(0, idx);
                String value = idx < 0 ? "" : URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
                if( name.equals("origin")) {
                    origin = value;
                } else if( name.equals("destination")) {
                    destination = value;
                }
            }
        }

        double[] from = place(origin);
        double[] to = place(destination);
        String xml;
        if( from == null || to == null ) {
            xml = "<DirectionsResponse><status>NOT_FOUND</status></DirectionsResponse>";
        } else {
            long metres = Math.round(distance(from, to));
            xml = "<DirectionsResponse><status>OK</status><route><leg><distance><value>" + metres
                + "</value></distance></leg></route></DirectionsResponse>";
        }

        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Latitude and longitude in radians of a "lat,lng" text in degrees, or null for anything else. */
    private static double[] place(String address) {
        if( address == null ) {
            return null;
        }
        String[] parts = address.split(",");
        if( parts.length != 2 ) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if( !(Math.abs(lat) <= 90) || !(Math.abs(lng) <= 180)) {
                return null;
            }
            return new double[] { Math.toRadians(lat), Math.toRadians(lng) };
        } catch( NumberFormatException e) {
            return null;
        }
    }

    /** Haversine formula: the great-circle distance in metres between two points. */
    private static double distance(double[] from, double[] to) {
        double sinLat = Math.sin((to[0] - from[0]) / 2);
        double sinLng = Math.sin((to[1] - from[1]) / 2);
        double a = sinLat * sinLat + Math.cos(from[0]) * Math.cos(to[0]) * sinLng * sinLng;
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
