/*
 * Stands in for the two route sites that the online route search calls, which are not reachable
 * here: the route search, thumbnail and GPX export of the preference walkjogrun_url
 * (net/WalkJogRunClient, RouteSearchResponseHandler, RoutesSearchAdapter) and the close-runs call of the
 * preference favoriterun_url (net/CloseRunsClient); both preferences point at this one server.
 * A thumbnail is a plain image of the size asked for: this stand-in draws no maps.
 * Written from the app's calls and from the page that RouteSearchResponseHandler parses, it answers from the
 * routes its starter gives it, kept in memory. It listens on 127.0.0.1 on the port its starter
 * chooses (0: any free port).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public final class RouteSitesServer {
    static final double METRES_PER_MILE = 1609.344;
    /** The search radius when the search names no distance. */
    static final double DEFAULT_MILES = 10;

    private final HttpServer server;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private int nextId = 1;

    static final class Route {
        final String id;
        final String name;
        final String description;
        final String creator;
        /** {latitude, longitude} pairs, from the start. */
        final double[][] points;

        Route(String id, String name, String description, String creator, double[][] points) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.creator = creator;
            this.points = points;
        }

        double lengthMetres() {
            double length = 0;
            for (int i = 1; i < points.length; i++) {
                length += metres(points[i - 1][0], points[i - 1][1], points[i][0], points[i][1]);
            }
            return length;
        }
    }

    public RouteSitesServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/routes.cfm", this::search);
        server.createContext("/functions/shareRouteBlog.cfm", this::thumbnail);
        server.createContext("/functions/routeImage.cfm", this::image);
        server.createContext("/functions/exportGPX.cfm", this::export);
        server.createContext("/route/show_close_runs", exchange -> send(exchange, 200, "text/plain", ""));
        server.start();
    }

    /** The site's root, as the preferences walkjogrun_url and favoriterun_url take it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Holds a route whose points are {latitude, longitude} pairs; answers its id. */
    public synchronized String addRoute(String name, String description, String creator, double[][] points) {
        String id = String.valueOf(nextId++);
        routes.put(id, new Route(id, name, description, creator, points));
        return id;
    }

    /** The held routes that start within dist miles of lat/lg, nearest first, as the search page. */
    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> form = FitnessSyncerServer.form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        double lat;
        double lng;
        double radius;
        try {
            lat = Double.parseDouble(form.get("lat"));
            lng = Double.parseDouble(form.get("lg"));
            radius = (form.containsKey("dist") ? Double.parseDouble(form.get("dist")) : DEFAULT_MILES) * METRES_PER_MILE;
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", "lat, lg and dist must be numbers");
            return;
        }
        List<Route> near = new ArrayList<>();
        synchronized (this) {
            for (Route route : routes.values()) {
                if (metres(lat, lng, route.points[0][0], route.points[0][1]) <= radius) {
                    near.add(route);
                }
            }
        }
        near.sort(Comparator.comparingDouble(route -> metres(lat, lng, route.points[0][0], route.points[0][1])));
        StringBuilder page = new StringBuilder("<html><body>\n");
        for (Route route : near) {
            double length = route.lengthMetres();
            page.append("<p>Name: ").append(route.name).append("<br/>")
                    .append("<a href=\"route.cfm?rid=").append(route.id).append("\">Show</a><br/>")
                    .append("Description: ").append(route.description).append("<br/>")
                    .append("Created By: ").append(route.creator).append("<br/>")
                    .append(String.format(Locale.US, "Distance: %.2f mi / %.2f km", length / METRES_PER_MILE, length / 1000)).append("<br/>")
                    .append("</p>\n");
        }
        send(exchange, 200, "text/html", page.append("</body></html>").toString());
    }

    /** The blog snippet of a route: a link around its picture, whose src names the size. */
    private void thumbnail(HttpExchange exchange) throws IOException {
        Route route = route(exchange, "rid");
        if (route != null) {
            send(exchange, 200, "text/html", "<a href=\"" + url() + "route.cfm?rid=" + route.id + "\"><img src=\"" + url()
                    + "functions/routeImage.cfm?size=400x300&rid=" + route.id + "\" alt=\"" + route.name + "\"/></a>");
        }
    }

    /** The route's picture at the size that the address names (WIDTHxHEIGHT), in one plain colour. */
    private void image(HttpExchange exchange) throws IOException {
        Map<String, String> query = FitnessSyncerServer.form(exchange.getRequestURI().getRawQuery());
        boolean known;
        synchronized (this) {
            known = routes.containsKey(query.get("rid"));
        }
        if (!known) {
            send(exchange, 404, "text/plain", "no such route");
            return;
        }
        BufferedImage image;
        try {
            String[] size = query.get("size").split("x");
            image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", "size must be WIDTHxHEIGHT");
            return;
        }
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        Arrays.fill(pixels, 0xA5D6A7);
        image.setRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    /** The route as a GPX route: its name, description and points. */
    private void export(HttpExchange exchange) throws IOException {
        Route route = route(exchange, "rt");
        if (route != null) {
            StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                    .append("<gpx version=\"1.1\" creator=\"stubserver\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n<rte>\n")
                    .append("<name>").append(route.name).append("</name>\n")
                    .append("<desc>").append(route.description).append("</desc>\n");
            for (double[] point : route.points) {
                gpx.append(String.format(Locale.US, "<rtept lat=\"%.6f\" lon=\"%.6f\"/>\n", point[0], point[1]));
            }
            send(exchange, 200, "application/gpx+xml", gpx.append("</rte>\n</gpx>\n").toString());
        }
    }

    /** The route that the form's parameter names, or null after answering 404. */
    private Route route(HttpExchange exchange, String parameter) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Route route;
        synchronized (this) {
            route = routes.get(FitnessSyncerServer.form(body).get(parameter));
        }
        if (route == null) {
            send(exchange, 404, "text/plain", "no such route");
        }
        return route;
    }

    /** Great-circle distance on a sphere of the Earth's mean radius. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
