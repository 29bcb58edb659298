// Stand-in for the Foursquare v2 API, which no machine here reaches: a small HTTP server on the
// loopback address that answers venues/explore, venues/<id>/photos and venues/<id>/tips from the
// venues.json beside it, computing each answer from the request, and serves each photo as a
// small PNG. The app is pointed at it through the system property foursquare.api.
package foursquare;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class FoursquareServer {

    private final HttpServer mServer;
    private final JSONArray mCities;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public FoursquareServer(int port) throws IOException, JSONException {
        try (InputStream in = FoursquareServer.class.getResourceAsStream("venues.json")) {
            mCities = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8)).getJSONArray("cities");
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mRequests.add(exchange.getRequestURI().toString());
                try {
                    answer(exchange);
                } catch (JSONException e) {
                    // Only JSONException is caught here, and it gets a plain-text 500, unlike the
                    // Foursquare API, whose errors come as JSON with a meta block; a
                    // NumberFormatException from a bad ll, limit or offset escapes the handler
                    // instead of giving a param_error.
                    send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        mServer.start();
    }

    public String origin() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The path and query of every request so far, oldest first. */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<String>(mRequests);
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * No credentials are checked: client_id, client_secret, oauth_token and v are ignored, unlike
     * the Foursquare API, which refuses a request without them.
     */
    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        String[] parts = path.split("/");
        if (path.startsWith("/img/")) {
            // Any size segment in the path is ignored, and each photo comes back as a 50x50 PNG of
            // one colour, unlike the Foursquare API, which serves the photo at the size asked for.
            send(exchange, 200, "image/png", png(path));
        } else if (path.equals("/v2/venues/explore")) {
            explore(exchange, params);
        } else if (parts.length == 5 && parts[1].equals("v2") && parts[2].equals("venues")) {
            JSONObject venue = findVenue(parts[3]);
            if (venue == null) {
                error(exchange, 404, "not_found", "Venue " + parts[3] + " not found");
            } else if (parts[4].equals("photos")) {
                sendResponse(exchange, new JSONObject().put("photos", photos(venue, intParam(params, "limit", 100))));
            } else if (parts[4].equals("tips")) {
                sendResponse(exchange, new JSONObject().put("tips", tips(venue, params)));
            } else {
                error(exchange, 404, "endpoint_error", "No such endpoint");
            }
        } else {
            error(exchange, 404, "endpoint_error", "No such endpoint");
        }
    }

    private void explore(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
        JSONObject response = new JSONObject();
        final List<JSONObject> venues = new ArrayList<JSONObject>();
        String section = params.get("section");
        JSONObject city;
        if (params.containsKey("near")) {
            String[] near = params.get("near").split(",", 2);
            // Only city names listed in venues.json are found, matched without regard to case and
            // with an optional country after the comma; the Foursquare API geocodes any place
            // name.
            city = findCity(near[0].trim(), near.length > 1 ? near[1].trim() : null);
            if (city == null) {
                error(exchange, 400, "failed_geocode", "Couldn't geocode param near: " + params.get("near"));
                return;
            }
            venues.addAll(inSection(city, section));
            response.put("geocode", new JSONObject()
                    .put("center", point(city.getDouble("lat"), city.getDouble("lng")))
                    .put("geometry", new JSONObject().put("bounds", bounds(inSection(city, null)))));
        } else if (params.containsKey("ll")) {
            String[] ll = params.get("ll").split(",");
            final double lat = Double.parseDouble(ll[0]);
            final double lng = Double.parseDouble(ll[1]);
            city = null;
            // The nearest listed city is chosen however far away the point is, and all of its
            // venues in the section are returned with no radius; the Foursquare API searches
            // around the point itself.
            for (int i = 0; i < mCities.length(); i++) {
                JSONObject c = mCities.getJSONObject(i);
                if (city == null || distance(c, lat, lng) < distance(city, lat, lng)) {
                    city = c;
                }
            }
            venues.addAll(inSection(city, section));
            Collections.sort(venues, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return Double.compare(distance(a, lat, lng), distance(b, lat, lng));
                }
            });
            response.put("suggestedBounds", bounds(venues));
            response.put("headerLocation", city.getString("name"));
        } else {
            error(exchange, 400, "param_error", "Must provide parameter ll or near");
            return;
        }
        int offset = intParam(params, "offset", 0);
        int limit = intParam(params, "limit", 30);
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(venues.size(), offset + limit); i++) {
            items.put(new JSONObject().put("venue", venue(venues.get(i))));
        }
        response.put("totalResults", venues.size());
        response.put("groups", new JSONArray().put(new JSONObject()
                .put("type", "Recommended Places").put("name", "recommended").put("items", items)));
        sendResponse(exchange, response);
    }

    /** A city's venues in an explore section; topPicks, or no section, takes every section. */
    private List<JSONObject> inSection(JSONObject city, String section) throws JSONException {
        List<JSONObject> venues = new ArrayList<JSONObject>();
        JSONArray all = city.getJSONArray("venues");
        for (int i = 0; i < all.length(); i++) {
            JSONObject venue = all.getJSONObject(i);
            if (section == null || section.equals("topPicks") || venue.getString("section").equals(section)) {
                venues.add(venue);
            }
        }
        return venues;
    }

    private JSONObject venue(JSONObject v) throws JSONException {
        JSONObject location = point(v.getDouble("lat"), v.getDouble("lng"));
        if (v.has("address")) {
            location.put("address", v.getString("address"));
        }
        JSONArray categories = new JSONArray();
        if (v.has("category")) {
            categories.put(new JSONObject().put("name", v.getString("category")));
        }
        JSONObject venue = new JSONObject()
                .put("id", v.getString("id"))
                .put("name", v.getString("name"))
                .put("categories", categories)
                .put("location", location);
        if (v.getInt("photos") > 0) {
            venue.put("featuredPhotos", new JSONObject().put("count", 1)
                    .put("items", new JSONArray().put(photo(v.getString("id") + "-0"))));
        }
        if (v.has("rating")) {
            venue.put("rating", v.getDouble("rating"));
        }
        if (v.has("price")) {
            venue.put("price", new JSONObject().put("tier", v.getInt("price")));
        }
        if (v.has("hours")) {
            venue.put("hours", new JSONObject().put("status", v.getString("hours")));
        }
        if (v.has("url")) {
            venue.put("url", v.getString("url"));
        }
        return venue;
    }

    private JSONObject photos(JSONObject venue, int limit) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < Math.min(limit, venue.getInt("photos")); i++) {
            items.put(photo(venue.getString("id") + "-" + i));
        }
        return new JSONObject().put("count", venue.getInt("photos")).put("items", items);
    }

    /** Newest first for sort=recent, most liked first for sort=popular. */
    private JSONObject tips(JSONObject venue, Map<String, String> params) throws JSONException {
        List<JSONObject> tips = new ArrayList<JSONObject>();
        JSONArray all = venue.getJSONArray("tips");
        for (int i = 0; i < all.length(); i++) {
            tips.add(all.getJSONObject(i));
        }
        final String key = "popular".equals(params.get("sort")) ? "likes" : "createdAt";
        Collections.sort(tips, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong(key), a.optLong(key));
            }
        });
        JSONArray items = new JSONArray();
        for (int i = 0; i < Math.min(tips.size(), intParam(params, "limit", 100)); i++) {
            JSONObject tip = tips.get(i);
            items.put(new JSONObject()
                    .put("text", tip.getString("text"))
                    .put("createdAt", tip.getLong("createdAt"))
                    .put("likes", new JSONObject().put("count", tip.getInt("likes")))
                    .put("user", new JSONObject().put("firstName", tip.getString("user"))
                            .put("photo", photo("user-" + tip.getString("user")))));
        }
        return new JSONObject().put("count", tips.size()).put("items", items);
    }

    private JSONObject photo(String id) throws JSONException {
        return new JSONObject().put("prefix", origin() + "/img/").put("suffix", "/" + id + ".png");
    }

    private JSONObject bounds(List<JSONObject> venues) throws JSONException {
        double south = 90, north = -90, west = 180, east = -180;
        for (JSONObject v : venues) {
            south = Math.min(south, v.getDouble("lat"));
            north = Math.max(north, v.getDouble("lat"));
            west = Math.min(west, v.getDouble("lng"));
            east = Math.max(east, v.getDouble("lng"));
        }
        return new JSONObject().put("ne", point(north, east)).put("sw", point(south, west));
    }

    private static JSONObject point(double lat, double lng) throws JSONException {
        return new JSONObject().put("lat", lat).put("lng", lng);
    }

    private static double distance(JSONObject place, double lat, double lng) {
        double dLat = place.optDouble("lat") - lat;
        double dLng = (place.optDouble("lng") - lng) * Math.cos(Math.toRadians(lat));
        return Math.sqrt(dLat * dLat + dLng * dLng);
    }

    private JSONObject findCity(String name, String country) throws JSONException {
        for (int i = 0; i < mCities.length(); i++) {
            JSONObject city = mCities.getJSONObject(i);
            if (city.getString("name").equalsIgnoreCase(name)
                    && (country == null || country.isEmpty() || city.getString("country").equalsIgnoreCase(country))) {
                return city;
            }
        }
        return null;
    }

    private JSONObject findVenue(String id) throws JSONException {
        for (int i = 0; i < mCities.length(); i++) {
            for (JSONObject venue : inSection(mCities.getJSONObject(i), null)) {
                if (venue.getString("id").equals(id)) {
                    return venue;
                }
            }
        }
        return null;
    }

    /** A 50x50 PNG of one colour, taken from the photo's name. */
    private static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(path.hashCode() & 0xffffff);
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 50; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> params(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static int intParam(Map<String, String> params, String name, int otherwise) {
        return params.containsKey(name) ? Integer.parseInt(params.get(name)) : otherwise;
    }

    private void sendResponse(HttpExchange exchange, JSONObject response) throws IOException, JSONException {
        JSONObject body = new JSONObject().put("meta", new JSONObject().put("code", 200)).put("response", response);
        send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void error(HttpExchange exchange, int code, String type, String detail) throws IOException, JSONException {
        JSONObject body = new JSONObject()
                .put("meta", new JSONObject().put("code", code).put("errorType", type).put("errorDetail", detail))
                .put("response", new JSONObject());
        send(exchange, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
