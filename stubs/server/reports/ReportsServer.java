/*
 * Stand-in for the reports server that com.belrenia.core.model.Server talks to, which these
 * machines can't reach: a small HTTP server on 127.0.0.1 (the JDK's) that does the work of each
 * endpoint by its own rules, starting from the owner, types, defaults and incidences of
 * stubs/server/reports.json and keeping what the app sends in memory.
 * It listens at the address of the "belrenia.server.url" setting, the one that Server reads.
 */
package reports;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ReportsServer {

    public static final String URL_SETTING = "belrenia.server.url";
    static final int ERROR_SESSION = 100, ERROR_OWNER = 102, ERROR_EMAIL = 104, ERROR_UNKNOWN = 110,
            ERROR_CLOSED = 111, ERROR_NAME = 116, ERROR_REQUIRED_EMAIL = 117, ERROR_PHONE = 118,
            ERROR_ADDRESS = 119, ERROR_NOTES = 120, ERROR_BOUNDS = 121, ERROR_VAT = 122,
            ERROR_INVALID_VAT = 123, ERROR_RGPD_MISSING = 124, ERROR_RGPD_REFUSED = 125, ERROR_TOKEN = 126,
            ERROR_EMPTY = 127;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String VAT_LETTERS = "TRWAGMYFPDXBNJZSQVHLCKE";

    private final JsonObject mData;
    private final String mOwner;
    private final String mPrefix;
    private final HttpServer mHttp;
    private final Map<String, JsonObject> mIncidences = new LinkedHashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, byte[]> mPhotos = new HashMap<>();
    public final List<JsonObject> suggestions = new ArrayList<>();
    private int mLastNumber;

    /**
     * Starts a server with the data of the given file at the address of the setting.
     */
    public static ReportsServer start(String dataFile) throws IOException {
        return new ReportsServer(dataFile, URI.create(System.getProperty(URL_SETTING)));
    }

    private ReportsServer(String dataFile, URI url) throws IOException {
        mData = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        mOwner = mData.get("owner").getAsString();
        mPrefix = url.getPath();
        for (JsonElement element : mData.getAsJsonArray("incidences")) {
            JsonObject incidence = element.getAsJsonObject();
            mIncidences.put(incidence.get("id").getAsString(), incidence);
            mLastNumber = Math.max(mLastNumber, incidence.get("number").getAsInt());
        }
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        mHttp.createContext(mPrefix, this::handle);
        mHttp.start();
    }

    public void stop() {
        mHttp.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String name = exchange.getRequestURI().getPath().substring(mPrefix.length());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        try {
            if (name.startsWith("photo/")) {
                byte[] photo = mPhotos.get(name.split("/")[1]);
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                answer(exchange, photo == null ? 404 : 200, photo == null ? new byte[0] : photo);
                return;
            }
            JsonElement result;
            switch (name) {
                case "types": result = ownerOf(form(body)) ? mData.get("types") : error(ERROR_OWNER); break;
                case "defaults": result = ownerOf(form(body)) ? mData.get("defaults") : error(ERROR_OWNER); break;
                case "create": result = create(json(body)); break;
                case "addPhoto": result = addPhoto(multipart(body, type)); break;
                case "incidences": result = incidences(json(body)); break;
                case "addNote": result = addNote(json(body)); break;
                case "suggestion": result = suggestion(json(body)); break;
                default: answer(exchange, 404, new byte[0]); return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            answer(exchange, 200, result.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            answer(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void answer(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject error(int code) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        return error;
    }

    private boolean ownerOf(Map<String, String> form) {
        return mOwner.equals(form.get("id"));
    }

    private JsonElement create(JsonObject json) throws Exception {
        if (!validSession(json)) {
            return error(ERROR_SESSION);
        }
        JsonObject defaults = mData.getAsJsonObject("defaults");
        JsonObject sender = json.getAsJsonObject("sender");
        JsonObject geo = json.getAsJsonObject("geo");
        String name = text(sender, "name"), email = text(sender, "email"), phone = text(sender, "phone");
        String vat = text(sender, "idNumber"), address = text(geo, "address"), notes = text(json, "notes");
        JsonObject rgpd = defaults.getAsJsonObject("rgpd");

        Integer refused = required(defaults, "requiredName", name, ERROR_NAME);
        if (refused == null) refused = required(defaults, "requiredEmail", email, ERROR_REQUIRED_EMAIL);
        if (refused == null) refused = required(defaults, "requiredPhone", phone, ERROR_PHONE);
        if (refused == null) refused = required(defaults, "requiredAddress", address, ERROR_ADDRESS);
        if (refused == null) refused = required(defaults, "requiredComments", notes, ERROR_NOTES);
        if (refused == null) refused = required(defaults, "requiredIdNumber", vat, ERROR_VAT);
        if (refused == null && !email.isEmpty() && !EMAIL.matcher(email).matches()) refused = ERROR_EMAIL;
        if (refused == null && !vat.isEmpty() && !validVat(vat)) refused = ERROR_INVALID_VAT;
        if (refused == null && !withinRadius(defaults, geo.get("lat").getAsDouble(), geo.get("lon").getAsDouble())) refused = ERROR_BOUNDS;
        if (refused == null && rgpd.get("active").getAsBoolean()) {
            JsonElement answer = sender.get("rgpd");
            if (answer == null || answer.isJsonNull()) {
                refused = ERROR_RGPD_MISSING;
            } else if (rgpd.get("mustAccept").getAsBoolean() && !answer.getAsBoolean()) {
                refused = ERROR_RGPD_REFUSED;
            }
        }
        if (refused != null) {
            return error(refused);
        }
        String id = UUID.randomUUID().toString();
        JsonObject state = mData.getAsJsonArray("states").get(0).getAsJsonObject();
        JsonObject incidence = new JsonObject();
        incidence.addProperty("id", id);
        incidence.addProperty("number", ++mLastNumber);
        for (JsonElement type : mData.getAsJsonArray("types")) {
            if (type.getAsJsonObject().get("id").getAsString().equals(text(json, "type"))) {
                incidence.add("type", type);
            }
        }
        incidence.add("state", state);
        incidence.addProperty("creationDate", System.currentTimeMillis());
        incidence.addProperty("publicUserCanRespond", true);
        incidence.addProperty("deviceId", text(json, "deviceId"));
        JsonObject location = new JsonObject();
        location.addProperty("latitude", geo.get("lat").getAsDouble());
        location.addProperty("longitude", geo.get("lon").getAsDouble());
        JsonObject street = new JsonObject();
        street.addProperty("street", address);
        street.add("geolocation", location);
        incidence.add("address", street);
        JsonObject user = new JsonObject();
        user.addProperty("name", name);
        user.addProperty("email", email);
        user.addProperty("phone", phone);
        user.addProperty("idNumber", vat);
        incidence.add("user", user);
        incidence.add("photos", new JsonArray());
        incidence.add("publicNotes", new JsonArray());
        mIncidences.put(id, incidence);

        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        result.addProperty("token", newToken(id));
        return result;
    }

    private JsonElement addPhoto(Map<String, String> parts) throws Exception {
        // The client proves that it holds the last token by sending its sha1
        for (Map.Entry<String, String> token : mTokens.entrySet()) {
            if (parts.containsKey("image") && sha1(token.getKey()).equals(parts.get("token"))) {
                String incidence = mTokens.remove(token.getKey());
                String photo = UUID.randomUUID().toString();
                mPhotos.put(photo, parts.get("image").getBytes(StandardCharsets.ISO_8859_1));
                JsonObject photoJson = new JsonObject();
                photoJson.addProperty("id", photo);
                mIncidences.get(incidence).getAsJsonArray("photos").add(photoJson);
                touch(mIncidences.get(incidence));
                JsonObject result = new JsonObject();
                result.addProperty("token", newToken(incidence));
                return result;
            }
        }
        return error(ERROR_TOKEN);
    }

    private JsonElement incidences(JsonObject json) throws Exception {
        if (!validSession(json)) {
            return error(ERROR_SESSION);
        }
        long lastUpdate = json.get("lastUpdate").getAsLong();
        JsonArray result = new JsonArray();
        for (JsonElement id : json.getAsJsonArray("ids")) {
            JsonObject incidence = mIncidences.get(id.getAsString());
            if (incidence != null) {
                JsonObject copy = incidence.deepCopy();
                long updated = incidence.has("updated") ? incidence.get("updated").getAsLong() : incidence.get("creationDate").getAsLong();
                copy.addProperty("changed", updated > lastUpdate);
                copy.remove("updated");
                copy.remove("closed");
                copy.remove("deviceId");
                result.add(copy);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("incidences", result);
        return answer;
    }

    private JsonElement addNote(JsonObject json) throws Exception {
        if (!validSession(json)) {
            return error(ERROR_SESSION);
        }
        JsonObject incidence = mIncidences.get(text(json, "id"));
        if (incidence == null) {
            return error(ERROR_UNKNOWN);
        }
        if (incidence.has("closed") && incidence.get("closed").getAsBoolean()) {
            return error(ERROR_CLOSED);
        }
        if (text(json, "note").trim().isEmpty()) {
            return error(ERROR_EMPTY);
        }
        JsonObject note = new JsonObject();
        note.addProperty("text", text(json, "note"));
        note.addProperty("date", System.currentTimeMillis());
        note.addProperty("fromApp", true);
        note.add("state", incidence.get("state"));
        incidence.getAsJsonArray("publicNotes").add(note);
        touch(incidence);
        return new JsonObject();
    }

    private JsonElement suggestion(JsonObject json) throws Exception {
        if (!validSession(json)) {
            return error(ERROR_SESSION);
        }
        if (text(json, "text").trim().isEmpty()) {
            return error(ERROR_EMPTY);
        }
        suggestions.add(json);
        return new JsonObject();
    }

    /**
     * Marks a stored incidence as changed now, so the next list that was loaded before shows it.
     */
    private void touch(JsonObject incidence) {
        incidence.addProperty("updated", System.currentTimeMillis());
    }

    public synchronized JsonObject incidence(String id) {
        return mIncidences.get(id);
    }

    private String newToken(String incidence) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, incidence);
        return token;
    }

    /**
     * The session hash is the AES of {"id", "hash"} under the md5 of the minute's date; the hash
     * is the sha1 of owner, date and a digit. The minute before is allowed.
     */
    private boolean validSession(JsonObject json) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("mmyhhMMdd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        for (long time : new long[]{now, now - 60000}) {
            String date = format.format(new Date(time));
            JsonObject session;
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5(date).getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(new byte[16]));
                byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(text(json, "hash")));
                session = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                continue;
            }
            for (int digit = 0; digit < 10 && mOwner.equals(text(session, "id")); digit++) {
                if (sha1(mOwner + "+" + date + "+" + digit).equals(text(session, "hash"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Integer required(JsonObject defaults, String key, String value, int code) {
        return defaults.has(key) && defaults.get(key).getAsBoolean() && value.trim().isEmpty() ? code : null;
    }

    /**
     * A Spanish DNI (8 digits) or NIE (X, Y or Z and 7 digits) with its check letter.
     */
    static boolean validVat(String vat) {
        String value = vat.trim().toUpperCase();
        if (!value.matches("[XYZ0-9][0-9]{7}[A-Z]")) {
            return false;
        }
        String digits = "XYZ".indexOf(value.charAt(0)) >= 0 ? "XYZ".indexOf(value.charAt(0)) + value.substring(1, 8) : value.substring(0, 8);
        return VAT_LETTERS.charAt(Integer.parseInt(digits) % 23) == value.charAt(8);
    }

    private static boolean withinRadius(JsonObject defaults, double latitude, double longitude) {
        int radius = defaults.get("radius").getAsInt();
        JsonObject centre = defaults.getAsJsonObject("location");
        double lat1 = Math.toRadians(centre.get("latitude").getAsDouble()), lat2 = Math.toRadians(latitude);
        double dLat = lat2 - lat1, dLon = Math.toRadians(longitude - centre.get("longitude").getAsDouble());
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return radius == 0 || 2 * 6371000 * Math.asin(Math.sqrt(a)) <= radius;
    }

    private static String text(JsonObject json, String key) {
        return json != null && json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /**
     * The parts of a multipart/form-data body by name; each value keeps its bytes as ISO-8859-1.
     */
    private static Map<String, String> multipart(byte[] body, String contentType) {
        Map<String, String> parts = new HashMap<>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headersEnd < 0 || nameStart < 0 || nameStart > headersEnd) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String value = part.substring(headersEnd + 4);
            parts.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return parts;
    }

    private static String md5(String text) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String sha1(String text) throws Exception {
        return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02x", b & 0xff));
        }
        return result.toString();
    }
}
