/*
 * Singleton client that sends HTTP POST requests to the reports server with Ion and reports
 * results as local broadcasts whose actions are the constants below; getDefaults is the exception
 * and answers through a callback. configure must run first, because every request uses the shared
 * static context and most read the Config. Date headers on responses update a clock offset, which
 * generateSessionHash uses to build the encrypted hash sent with incidences, suggestions and
 * replies. Creating an incidence keeps it in shared fields while a chain of uploads sends its
 * photos one at a time, each upload returning the token for the next.
 */
package com.belrenia.core.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrenia.core.model.crypt.AES256Cipher;
import com.belrenia.core.model.crypt.Hash;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Server {

    /**
     * Created eagerly when the class loads; getInstance always returns this one object, so every
     * caller shares the fields below.
     */
    private static final Server sInstance = new Server();
    /**
     * Static and set by configure; LocalBroadcastManager, Ion and the content resolver are all
     * obtained from it.
     */
    private static Context sContext;

    private Config mConfig;
    /**
     * Incidence whose photos are being uploaded; set by createIncidenceAsync and cleared once the
     * last photo has been sent.
     */
    private Incidence mIncidence = null;
    /**
     * Index of the next photo to upload in mIncidence's photo list; it also drives the progress
     * value that is broadcast.
     */
    private int mUploadPhotos = 0;
    /**
     * Milliseconds added to the local clock to approximate the server clock, as measured by
     * setReferenceDate; zero until a response Date header has been parsed.
     */
    private long differenceDateInterval = 0;

    /**
     * Intent actions for the local broadcasts sent by this class; receivers register for them to
     * learn how each asynchronous request ended.
     */
    public static final String SERVER_DID_LOAD_DEFAULTS         = "SERVER_DID_LOAD_DEFAULTS";
    public static final String SERVER_DID_LOAD_INCIDENCES       = "SERVER_DID_LOAD_INCIDENCES";
    public static final String SERVER_LOAD_INCIDENCES_ERROR     = "SERVER_LOAD_INCIDENCES_ERROR";
    public static final String SERVER_LOAD_DEFAULTS_ERROR       = "SERVER_LOAD_DEFAULTS_ERROR";
    public static final String SERVER_DID_LOAD_TYPES            = "SERVER_DID_LOAD_TYPES";
    public static final String SERVER_LOAD_TYPES_ERROR          = "SERVER_LOAD_TYPES_ERROR";
    public static final String SERVER_SENDING_INCIDENCE_STATUS  = "SERVER_SENDING_INCIDENCE_STATUS";
    public static final String SERVER_SEND_INCIDENCE_PHOTO_ERROR= "SERVER_SEND_INCIDENCE_PHOTO_ERROR";
    public static final String SERVER_SEND_INCIDENCE_ERROR      = "SERVER_SEND_INCIDENCE_ERROR";
    public static final String SERVER_SEND_INCIDENCE_MISSING_RGPD       = "SERVER_SEND_INCIDENCE_MISSING_RGPD";
    public static final String SERVER_SEND_INCIDENCE_ERROR_INVALID_EMAIL= "SERVER_SEND_INCIDENCE_ERROR_INVALID_EMAIL";
    public static final String SERVER_SEND_INCIDENCE_ERROR_OUT_OF_BOUNDS= "SERVER_SEND_INCIDENCE_ERROR_OUT_OF_BOUNDS";
    public static final String SERVER_SEND_INCIDENCE_ERROR_REQUIRED_ADDRESS = "SERVER_SEND_INCIDENCE_ERROR_REQUIRED_ADDRESS";
    public static final String SERVER_SEND_INCIDENCE_ERROR_REQUIRED_EMAIL   = "SERVER_SEND_INCIDENCE_ERROR_REQUIRED_EMAIL";
    public static final String SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NAME    = "SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NAME";
    public static final String SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NOTES   = "SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NOTES";
    public static final String SERVER_SEND_INCIDENCE_ERROR_REQUIRED_PHONE   = "SERVER_SEND_INCIDENCE_ERROR_REQUIRED_PHONE";
    public static final String SERVER_SEND_INCIDENCE_ERROR_REQUIRED_RGPD    = "SERVER_SEND_INCIDENCE_ERROR_REQUIRED_RGPD";
    public static final String SERVER_SEND_INCIDENCE_ERROR_REQUIRED_VAT     = "SERVER_SEND_INCIDENCE_ERROR_REQUIRED_VAT";
    public static final String SERVER_SEND_INCIDENCE_ERROR_INVALID_VAT      = "SERVER_SEND_INCIDENCE_ERROR_INVALID_VAT";
    public static final String SERVER_DID_SEND_SUGGESTION            = "SERVER_DID_SEND_SUGGESTION";
    public static final String SERVER_DID_SEND_INCIDENCE             = "SERVER_DID_SEND_INCIDENCE";
    public static final String SERVER_DID_REPLY                      = "SERVER_DID_REPLY";
    public static final String SERVER_REPLY_ERROR                    = "SERVER_REPLY_ERROR";
    public static final String SERVER_REPLY_ERROR_DISABLED           = "SERVER_REPLY_ERROR_DISABLED";
    public static final String SERVER_SUGGESTION_ERROR               = "SERVER_SUGGESTION_ERROR";

    // The "belrenia.server.url" setting points the client at another server
    public static final String BASE_URL = System.getProperty("belrenia.server.url", "https://www.reports.example/api/v1/");
    public static final String PHOTO_URL = BASE_URL + "photo/";

    public static Server getInstance() {
        return sInstance;
    }

    private Server() {

    }

    /**
     * Builds the hash field as a JSON object holding the owner id and a SHA-1 of the owner id, the
     * formatted UTC time and a random digit from 0 to 9, joined by plus signs. The object is then
     * encrypted with AES256Cipher, using the MD5 of that same time text as the key. The time is
     * the local clock plus differenceDateInterval, so it follows the server clock as last
     * measured. mConfig must already be set.
     */
    private String generateSessionHash() throws Exception {

        SimpleDateFormat dateShortFormat = new SimpleDateFormat("mmyhhMMdd");
        dateShortFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = dateShortFormat.format(new Date(System.currentTimeMillis() + differenceDateInterval));
        String raw = mConfig.getOwnerId() + "+" + date + "+" + String.valueOf((int)(Math.random() * 10));

        JSONObject responseJSON = new JSONObject();
        try {
            responseJSON.put("id", mConfig.getOwnerId());
            responseJSON.put("hash", Hash.sha1(raw));

        } catch (JSONException e) {
            // A JSON failure is rethrown as a plain Exception; each caller catches it and
            // broadcasts its own error action instead.
            throw new Exception(SERVER_SEND_INCIDENCE_ERROR);
        }

        return AES256Cipher.AES_Encode(responseJSON.toString(), Hash.md5(date));
    }

    /**
     * Sets the clock offset from the HTTP Date header. For example, if the header parses to a time
     * 5000 ms ahead of the local clock, differenceDateInterval becomes 5000 and later hashes are
     * formatted 5 seconds ahead. A missing header leaves the offset unchanged, and one that can't
     * be parsed resets it to zero.
     */
    private void setReferenceDate(Headers headers) {

        if (headers != null && headers.get("Date") != null) {

            try {
                String dateString = headers.get("Date");
                // Locale.ENGLISH lets the day and month names parse on devices whose default
                // language is another one.
                SimpleDateFormat serverFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
                serverFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date date = serverFormat.parse(dateString);
                differenceDateInterval = date.getTime() - System.currentTimeMillis();

            } catch (ParseException e) {
                differenceDateInterval = 0;
            }
        }
    }

    private void saveIdentifier(String id) {
        Preferences.getInstance().addIncidenceIdentifier(id);
    }

    /**
     * Adds a log object with the Android release and the device maker and model to json in place,
     * and returns the same object.
     */
    private JsonObject addLogValues(JsonObject json) {

        JsonObject log = new JsonObject();
        log.addProperty("sdk", Build.VERSION.RELEASE);
        log.addProperty("platform", "android");
        log.addProperty("version", sContext.getPackageName() + " - ");
        log.addProperty("device", Build.MANUFACTURER +" " +Build.MODEL);
        json.add("log", log);

        return json;
    }

    /**
     * Uploads mIncidence's photos, one per call: each successful response supplies the token for
     * the next call, which handles the next index. When the index reaches the photo count, it
     * clears the shared state and broadcasts success, so an incidence with no photos succeeds on
     * the first call. Any failure stops the chain with an error broadcast and leaves mIncidence
     * set.
     */
    private void sendIncidencePhotos(String token) {

        try {
            // Broadcast the fact that you're processing their incidence
            Intent localIntent = new Intent(SERVER_SENDING_INCIDENCE_STATUS);
            // Progress value: 40 before the first photo, 80 before the second and 120 before the
            // third, rising by 40 per step with no cap.
            localIntent.putExtra("status", (mUploadPhotos+1) * 40);
            LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(localIntent);

            if (mUploadPhotos < mIncidence.getPhotos().size()) {

                // Photos are kept as URI strings; content URIs are resolved to a file path through
                // the MediaStore DATA column, and other URIs use their path directly.
                Uri picUri = Uri.parse(mIncidence.getPhotos().get(mUploadPhotos));
                String realPath = "";
                if ("content".equals(picUri.getScheme())) {
                    Cursor cursor = sContext.getContentResolver().query(picUri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
                    if (cursor.moveToFirst()) {
                        realPath = cursor.getString(0);
                    }
                    cursor.close();

                } else {
                    realPath = picUri.getPath();
                }

                String fileName = UUID.randomUUID().toString();

                Bitmap imgToSend = BitmapFactory.decodeFile(realPath);
                float width = 1000;
                float height = 1000;
                // Scales the image to fit a 1000 by 1000 box while keeping its aspect ratio. A
                // 4000 by 3000 image gives ratio min(0.25, 0.333) = 0.25, so it becomes 1000 by
                // 750. A 500 by 400 image gives ratio 2 and is enlarged to 1000 by 800.
                float ratio = Math.min(width / imgToSend.getWidth(), height / imgToSend.getHeight());
                int dstWidth = Math.round(imgToSend.getWidth() * ratio);
                int dstHeight = Math.round(imgToSend.getHeight() * ratio);
                Bitmap scaledImg = Bitmap.createScaledBitmap(imgToSend, dstWidth, dstHeight, true);

                // Save bitmap as file
                final File file = File.createTempFile(fileName, "jpg", sContext.getCacheDir());
                // The scaled image is written as JPEG at quality 75 to a temp file in the cache
                // directory, because the multipart upload takes a File.
                FileOutputStream fOut = new FileOutputStream(file);
                scaledImg.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
                fOut.flush();
                fOut.close();

                // Recycle bitmaps
                imgToSend.recycle();
                // Both bitmaps are recycled only after compress has written the file, since a
                // recycled bitmap can no longer be compressed.
                scaledImg.recycle();

                // The current token is sent as its SHA-1 hash, and the callback deletes the temp
                // file whatever the outcome.
                Ion.with(sContext)
                        .load("POST", BASE_URL + "addPhoto")
                        .setMultipartParameter("token", Hash.sha1(token))
                        .setMultipartFile("image", file)
                        .asJsonObject()
                        .setCallback((e, jsonObject) -> {

                            // Delete sendable file
                            file.delete();

                            // A transport failure or empty body reports a photo error, while a
                            // body with an error key reports the general send error.
                            if (e == null && jsonObject != null) {
                                if (!jsonObject.has("error")) {
                                    // The index advances before the recursive call, so the next
                                    // call uploads the next photo with the token this response
                                    // returned.
                                    mUploadPhotos++;
                                    sendIncidencePhotos(jsonObject.get("token").getAsString());

                                } else {
                                    LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_SEND_INCIDENCE_ERROR));
                                }

                            } else {
                                LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_SEND_INCIDENCE_PHOTO_ERROR));
                            }
                        });

            } else {

                // The chain ends here; the reset lets a later createIncidenceAsync start from
                // index zero.
                mIncidence = null;
                mUploadPhotos = 0;

                LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_DID_SEND_INCIDENCE));
            }

        } catch (Exception e) {
            LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_SEND_INCIDENCE_PHOTO_ERROR));
        }
    }

    /**
     * Must be called before any request. A null config keeps the one set earlier, so a call can
     * replace only the context.
     */
    public void configure(Context context, Config config) {

        sContext = context;

        if (config != null) {
            mConfig = config;
        }
    }

    public Config getConfig() {
        return mConfig;
    }

    /**
     * Fetches the type list for the owner id. On a non-null result it syncs the clock, replaces
     * the contents of Types and broadcasts SERVER_DID_LOAD_TYPES; otherwise it broadcasts
     * SERVER_LOAD_TYPES_ERROR.
     */
    public void getTypesAsync() {

        Ion.with(sContext)
                .load("POST", BASE_URL + "types")
                .setBodyParameter("id", mConfig.getOwnerId())
                .asJsonArray()
                .withResponse()
                .setCallback((e, response) -> {

                    String action;

                    if (e == null && response != null && response.getResult() != null){
                        if (response.getHeaders() != null) {
                            setReferenceDate(response.getHeaders().getHeaders());
                        }
                        Types.getInstance().setTypes(response.getResult());
                        action = SERVER_DID_LOAD_TYPES;

                    } else {
                        action = SERVER_LOAD_TYPES_ERROR;
                    }

                    LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(action));
                });
    }

    /**
     * Requests updates for every incidence id kept in Preferences, together with the session hash
     * and the last update date. With no stored ids, no request is made and an empty list is
     * published as loaded. If building the body throws, an empty list is published with the error
     * action.
     */
    public void getIncidencesAsync() {

        try {

            JsonArray array = new Gson().toJsonTree(Preferences.getInstance().getAllIncidencesIdentifiers()).getAsJsonArray();

            if (array.size() > 0) {
                JsonObject json = new JsonObject();
                json.add("ids", array);
                json.addProperty("hash", generateSessionHash());
                json.addProperty("lastUpdate", Preferences.getInstance().getLastUpdateDate());

                Ion.with(sContext)
                        .load("POST", BASE_URL + "incidences")
                        .setJsonObjectBody(json)
                        .asJsonObject()
                        .withResponse()
                        .setCallback((e, response) -> {

                            // Success needs a body without an error key and with an incidences
                            // member; the Ion exception itself is not checked.
                            if (response != null && response.getResult() != null && !response.getResult().has("error") && response.getResult().has("incidences")) {
                                if (response.getHeaders() != null) {
                                    setReferenceDate(response.getHeaders().getHeaders());
                                }
                                Incidences.getInstance().setIncidences(response.getResult().get("incidences").getAsJsonArray());
                                LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_DID_LOAD_INCIDENCES));
                                // sendBroadcastSync runs the receivers on this thread before
                                // returning, so the check date is updated only after they have
                                // run.
                                Preferences.getInstance().updateCheckDate();

                            } else {
                                LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_LOAD_INCIDENCES_ERROR));
                            }
                        });

            } else {
                Incidences.getInstance().setIncidences(new JsonArray());
                LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_DID_LOAD_INCIDENCES));
            }

        } catch (Exception e) {
            Incidences.getInstance().setIncidences(new JsonArray());
            LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_LOAD_INCIDENCES_ERROR));
        }
    }

    /**
     * Sends the incidence fields and the session hash to the create endpoint. On success, the
     * response token starts the photo chain and the returned id is saved; the final success
     * broadcast comes from sendIncidencePhotos, not from here. The incidence stays in mIncidence
     * for the whole chain, so calling again before the chain ends replaces it.
     */
    public void createIncidenceAsync(Incidence incidence) {

        mIncidence = incidence;
        mUploadPhotos = 0;

        try {

            JsonObject json = new JsonObject();
            // getType must be a JSON object with an id member; anything thrown while building the
            // body reaches the catch and broadcasts SERVER_SEND_INCIDENCE_ERROR.
            json.addProperty("type", mIncidence.getType().get("id").getAsString());
            json.addProperty("notes", mIncidence.getNotes());
            json.addProperty("deviceId", mConfig.getPushRegistrationId());

            JsonObject geo = new JsonObject();
            geo.addProperty("lat", mIncidence.getLatitude());
            geo.addProperty("lon", mIncidence.getLongitude());
            geo.addProperty("address", mIncidence.getAddress());
            json.add("geo", geo);

            JsonObject sender = new JsonObject();
            sender.addProperty("name", mIncidence.getName());
            sender.addProperty("email", mIncidence.getEmail());
            sender.addProperty("phone", mIncidence.getPhone());
            sender.addProperty("idNumber", mIncidence.getVat());
            sender.addProperty("rgpd", mIncidence.getRgpd());
            json.add("sender", sender);
            json.addProperty("hash", generateSessionHash());

            json = addLogValues(json);

            Ion.with(sContext)
                    .load("POST", BASE_URL + "create")
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .withResponse()
                    .setCallback((e, response) -> {

                        Intent localIntent;

                        if (e == null && response != null && response.getResult() != null){
                            if (response.getResult().has("error")) {

                                // Maps the server's numeric error code to a specific action, for
                                // example 118 to SERVER_SEND_INCIDENCE_ERROR_REQUIRED_PHONE; any
                                // code not listed falls back to SERVER_SEND_INCIDENCE_ERROR.
                                switch (response.getResult().get("error").getAsInt()) {

                                    case 116: localIntent = new Intent(SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NAME);
                                        break;
                                    case 117: localIntent = new Intent(SERVER_SEND_INCIDENCE_ERROR_REQUIRED_EMAIL);
                                        break;
                                    case 118: localIntent = new Intent(SERVER_SEND_INCIDENCE_ERROR_REQUIRED_PHONE);
                                        break;
                                    case 119: localIntent = new Intent(SERVER_SEND_INCIDENCE_ERROR_REQUIRED_ADDRESS);
                                        break;
                                    case 120: localIntent = new Intent(SERVER_SEND_INCIDENCE_ERROR_REQUIRED_NOTES);
                                        break;
                                    case 121: localIntent = new Intent(SERVER_SEND_INCIDENCE_ERROR_OUT_OF_BOUNDS);
                                        break;
                                    case 122: localIntent = new Intent(SERVER_SEND_INCIDENCE_ERROR_REQUIRED_VAT);
                                        break;
                                    case 123: localIntent = new Intent(SERVER_SEND_INCIDENCE_ERROR_INVALID_VAT);
                                        break;
                                    case 124: localIntent = new Intent(SERVER_SEND_INCIDENCE_MISSING_RGPD);
                                        break;
                                    case 125: localIntent = new Intent(SERVER_SEND_INCIDENCE_ERROR_REQUIRED_RGPD);
                                        break;
                                    case 104: localIntent = new Intent(SERVER_SEND_INCIDENCE_ERROR_INVALID_EMAIL);
                                        break;
                                    default : localIntent = new Intent(SERVER_SEND_INCIDENCE_ERROR);
                                }

                            } else {

                                if (response.getHeaders() != null) {
                                    setReferenceDate(response.getHeaders().getHeaders());
                                }

                                // The photo chain starts before the id is saved; with no photos,
                                // it broadcasts success synchronously before saveIdentifier runs.
                                sendIncidencePhotos(response.getResult().get("token").getAsString());
                                saveIdentifier(response.getResult().get("id").getAsString());
                                // Null suppresses the broadcast below, since the photo chain sends
                                // its own result.
                                localIntent = null;
                            }

                        } else {
                            localIntent = new Intent(SERVER_SEND_INCIDENCE_ERROR);
                        }

                        if (localIntent != null) {
                            LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(localIntent);
                        }
                    });

        } catch (Exception e) {
            LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_SEND_INCIDENCE_ERROR));
        }
    }

    /**
     * Posts the suggestion with the session hash. Any body without an error key counts as sent,
     * while a failed response or a hash failure both end in SERVER_SUGGESTION_ERROR.
     */
    public void sendSuggestionAsync(String name, String email, String phone, String suggestion) {

        try {
            JsonObject json = new JsonObject();
            json.addProperty("name", name);
            json.addProperty("email", email);
            json.addProperty("phone", phone);
            json.addProperty("text", suggestion);
            json.addProperty("hash", generateSessionHash());

            Ion.with(sContext)
                    .load("POST", BASE_URL + "suggestion")
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .withResponse()
                    .setCallback((e, response) -> {

                        String action;

                        if (response != null && response.getResult() != null && !response.getResult().has("error")) {
                            if (response.getHeaders() != null) {
                                setReferenceDate(response.getHeaders().getHeaders());
                            }
                            action = SERVER_DID_SEND_SUGGESTION;

                        } else {
                            action = SERVER_SUGGESTION_ERROR;
                        }

                        LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(action));
                    });

        } catch (Exception e) {
            LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_SUGGESTION_ERROR));
        }
    }

    /**
     * Adds a note to an existing incidence by its id. Error code 111 maps to
     * SERVER_REPLY_ERROR_DISABLED. Other server errors send SERVER_REPLY_ERROR with the code as an
     * error string extra, and no response at all sends SERVER_REPLY_ERROR without an extra.
     */
    public void reply(Incidence incidence, String reply) {

        try {
            JsonObject json = new JsonObject();
            json.addProperty("note", reply);
            json.addProperty("id", incidence.getId());
            json.addProperty("hash", generateSessionHash());

            Ion.with(sContext)
                    .load("POST", BASE_URL + "addNote")
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .withResponse()
                    .setCallback((e, response) -> {

                        Intent localIntent;

                        if (response != null && response.getResult() != null && !response.getResult().has("error")) {
                            if (response.getHeaders() != null) {
                                setReferenceDate(response.getHeaders().getHeaders());
                            }
                            localIntent = new Intent(SERVER_DID_REPLY);

                        } else {

                            if (response != null && response.getResult() != null) {
                                if (response.getResult().get("error").getAsInt() == 111) {
                                    LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_REPLY_ERROR_DISABLED));
                                } else {
                                    Intent errorIntent = new Intent(SERVER_REPLY_ERROR);
                                    errorIntent.putExtra("error", response.getResult().get("error").getAsString());
                                    LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(errorIntent);
                                }
                                // The return skips the shared broadcast at the end, which would
                                // otherwise send a second action.
                                return;
                            }
                            localIntent = new Intent(SERVER_REPLY_ERROR);
                        }

                        LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(localIntent);
                    });

        } catch (Exception e) {
            LocalBroadcastManager.getInstance(sContext).sendBroadcastSync(new Intent(SERVER_REPLY_ERROR));
        }
    }

    /**
     * Reports through the callback rather than a broadcast: the result is true only when there is
     * no exception and the body has no error key, and in that case the defaults are stored in
     * Preferences. The exception argument passed to the callback is always null.
     */
    public void getDefaults(FutureCallback<Boolean> callback) {

        Ion.with(sContext)
                .load("POST", BASE_URL + "defaults")
                .setBodyParameter("id", mConfig.getOwnerId())
                .asJsonObject()
                .withResponse()
                .setCallback((e, response) -> {

                    boolean result = false;

                    if (e == null && response != null && response.getException() == null && !response.getResult().has("error")) {
                        if (response.getHeaders() != null) {
                            setReferenceDate(response.getHeaders().getHeaders());
                        }
                        JsonObject defaults = response.getResult();
                        Preferences.getInstance().setDefaults(new Defaults(defaults));
                        result = true;
                    }

                    callback.onCompleted(null, result);
                });
    }

}
