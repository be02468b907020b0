/*
 * Talks to a streaming service's JSON API and caches results on the device, in the "vmestetv"
 * SharedPreferences file and in PNG poster files in app-private storage. GET calls go through
 * getJSONObjectFromURL, which adds the app token to each URL, while login goes through postJSON
 * with the token in the body. saveFilms and getFilmInfo store each film's JSON under a
 * "kp-info-<kp>" key after cacheFilmImage has saved its poster. Profile reads use the stored
 * "profile_data" string.
 */
package com.caldalin.vmestetv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaldalinTVAPI {

    private static String TAG = "TVAPI";
    /**
     * Sent as the version parameter of the profile request in myProfile(String).
     */
    public static String VERSION = "0.1.39";

    /**
     * Appended to every GET URL by getJSONObjectFromURL and put in the body of both login
     * requests.
     */
    private static String TOKEN = "YOUR_API_TOKEN";
    /**
     * Read once at class load, so setting the "vmestetv.api_server" system property later has no
     * effect.
     */
    private static String API_SERVER = System.getProperty("vmestetv.api_server", "https://api.streaming-service.example");

    public static JSONObject getJSONObjectFromURL(String urlString) throws IOException, JSONException {

        Log.d(TAG, "get_url " + urlString);

        // The token is joined with "&", so urlString must already hold a query string. That is why
        // callers add parameters such as "?x=1" or "?cnt=12". For example,
        // ".../api/search/?text=a" becomes ".../api/search/?text=a&token=...".
        URL url = new URL(urlString + "&token=" + TOKEN);
        HttpURLConnection urlConnection = (HttpURLConnection) url
                .openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setReadTimeout(10000 /* milliseconds */);
        urlConnection.setConnectTimeout(15000 /* milliseconds */);
        urlConnection.connect();
        // With HttpURLConnection, an error status of 400 or above makes getInputStream throw an
        // IOException, so callers get an exception rather than a JSON error body.
        BufferedReader br = new BufferedReader(new InputStreamReader(
                urlConnection.getInputStream()));

        String line;
        StringBuilder builder = new StringBuilder();
        while ((line = br.readLine()) != null) {
            // Lines are joined with "\n" so the whole body can be logged and parsed as a single
            // document.
            builder.append(line + "\n");
        }

        br.close();
        String result = builder.toString();
        Log.d(TAG, "result=" + result);

        return new JSONObject(result);
    }



    /**
     * Unlike the GET helper, this adds no token to the URL. The cast to HttpsURLConnection means a
     * plain http URL fails with a ClassCastException.
     */
    public static JSONObject postJSON(String urlString, JSONObject json)
            throws IOException, JSONException {
        Log.d(TAG, "postJSON " + urlString);

        URL url = new URL(urlString);

        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept","application/json");
        connection.setDoOutput(true);

        Log.d(TAG, "postJSON 1 ");
        try(OutputStream os = connection.getOutputStream()) {
            Log.d(TAG, "postJSON 11 ");
            byte[] input = json.toString().getBytes(StandardCharsets.UTF_8);
            Log.d(TAG, "postJSON 12 ");
            os.write(input, 0, input.length);
            Log.d(TAG, "postJSON 13 ");
            os.close();
        }

        Log.d(TAG, "postJSON 2");
        // Any status other than 200 returns {"status":"failure"} instead of throwing, so callers
        // have to check that field themselves.
        if (connection.getResponseCode() != 200) {
            Log.d(TAG, "error from server");
            JSONObject retval = new JSONObject();
            retval.put("status", "failure");
            return retval;
        }

        Log.d(TAG, "postJSON 3");

        try(BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String responseLine = null;
            while ((responseLine = br.readLine()) != null) {
                // Trimmed lines are joined with no separator, which is enough for the JSON parser.
                response.append(responseLine.trim());
            }
            JSONObject result = new JSONObject(response.toString());

            Log.d(TAG, "postJSON result=" + result.toString());

            return result;
        }

    }

    /**
     * appendQueryParameter percent-encodes each value, so text with spaces or "&" cannot break the
     * query. The result always ends in a query string, which the token suffix needs.
     */
    private String buildURI(String url, Map<String, String> params) {
        Uri.Builder b = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> e : params.entrySet()) {
            b.appendQueryParameter(e.getKey(), e.getValue());
        }
        return b.build().toString();
    }

    /**
     * The user token is put into the URL without encoding. IO and JSON errors reach the caller
     * unchanged.
     */
    public JSONObject  checkToken(String user_token) throws JSONException, IOException {
        return getJSONObjectFromURL(API_SERVER + "/api/m/check/token/?user_token=" + user_token);

    }

    /**
     * Sends username and password to the login endpoint. Checked errors are logged and rethrown as
     * RuntimeException, so a network failure ends the calling thread unless it is caught.
     */
    public JSONObject login(String login, String password)  {
        try {
            JSONObject object = new JSONObject();
            object.put("token", TOKEN);
            object.put("username", login);
            object.put("password", password);
            return postJSON(API_SERVER + "/api/m/login/", object);

        } catch (IOException e) {
            Log.d(TAG, "login io exception");
            throw new RuntimeException(e);
        } catch (JSONException e) {
            Log.d(TAG, "login json exception");
            throw new RuntimeException(e);
        }
    }


    /**
     * Uses the same login endpoint but sends a "code" field instead of credentials.
     */
    public JSONObject login(String code)  {
        try {
            JSONObject object = new JSONObject();
            object.put("token", TOKEN);
            object.put("code", code);

            return postJSON(API_SERVER + "/api/m/login/", object);

        } catch (IOException e) {
            Log.d(TAG, "login io exception");
            throw new RuntimeException(e);
        } catch (JSONException e) {
            Log.d(TAG, "login json exception");
            throw new RuntimeException(e);
        }
    }


    /**
     * Returns failureImage only on an IOException, and a malformed URL counts as one. If the
     * stream is not a decodable image, decodeStream returns null even when failureImage is set.
     */
    public Bitmap getImage(String imageUrl, Bitmap failureImage) {
        Log.d(TAG, "getImage " + imageUrl);
        try {
            URL url     = new URL(imageUrl);
            try (InputStream in = url.openConnection().getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch(IOException e) {
            return failureImage;
        }
    }

    /**
     * Wraps the stored profile JSON as {"profile": ...}, the shape callers get from the server,
     * and returns null if the stored text does not parse.
     */
    public JSONObject myProfile(Context context) {
        SharedPreferences settings = context.getSharedPreferences("vmestetv", Context.MODE_PRIVATE);

        String profile_data = settings.getString("profile_data", "no");
        if (profile_data == "no") {
            return null;
        }

        JSONObject result = new JSONObject();
        try {
            result.put("profile", new JSONObject(profile_data));

        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * A null token is rejected here before any request is made. Network and parse errors become
     * RuntimeException.
     */
    public JSONObject myProfile(String user_token)  {
        if (user_token == null) {
            throw new RuntimeException("user_token is null");
        }
        try {
            return getJSONObjectFromURL(API_SERVER + "/api/m/profile/?user_token=" + user_token + "&version=" + VERSION);

        } catch (IOException e) {
            Log.d(TAG, "myProfile io exception");
            throw new RuntimeException(e);
        } catch (JSONException e) {
            Log.d(TAG, "myProfile json exception");
            throw new RuntimeException(e);
        }
    }


    public JSONObject popularFilms(String category)  {
        try {
            // The server is asked for 12 items, and the category goes into the path without
            // encoding.
            return getJSONObjectFromURL(API_SERVER + "/api/popular/" + category + "?cnt=12");

        } catch (IOException e) {
            Log.d(TAG, "myProfile io exception");
            throw new RuntimeException(e);
        } catch (JSONException e) {
            Log.d(TAG, "myProfile json exception");
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the local file name, such as "kp-123.png" for kp "123". An existing file is reused
     * without downloading again. If the download gives no bitmap, nothing is written but the name
     * is still returned, so the file may not exist.
     */
    public String cacheFilmImage(String kp, String image_url, Context context) throws IOException {

        String filename = "kp-" + kp + ".png";
        File file = context.getFileStreamPath(filename);
        if (file==null || !file.exists()) {
            Bitmap bitmap = getImage(image_url, null);
            if (bitmap != null) {

                FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                // PNG is lossless, so Android ignores the quality value of 90.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                outputStream.close();
            }
        }
        return filename;
    }



    public JSONObject search(String text)  {
        try {
            Map<String, String> search_map = new HashMap<String, String>();
            search_map.put("text", text);

            return getJSONObjectFromURL(buildURI(API_SERVER + "/api/search/", search_map));

        } catch (IOException e) {
            Log.d(TAG, "search io exception");
            throw new RuntimeException(e);
        } catch (JSONException e) {
            Log.d(TAG, "search json exception");
            throw new RuntimeException(e);
        }
    }


    public JSONObject createRoom(String kp, String user_token) throws JSONException, IOException {
        // Two requests are made. The first response must hold a "url" string, which is appended to
        // API_SERVER + "/api/" for the second request. That value needs its own query string for
        // the token suffix to attach correctly.
        JSONObject object = getJSONObjectFromURL(API_SERVER + "/api/room/create/" + kp + "/?is_mobile=1&user_token=" + user_token);
        return getJSONObjectFromURL(API_SERVER + "/api/" + object.getString("url"));
    }

    public JSONObject getRoom(String rc_id, String user_token) throws JSONException, IOException {
        return getJSONObjectFromURL(API_SERVER + "/api/m/rbc/" + rc_id + "/?user_token=" + user_token);
    }


    /**
     * Stores the whole array under the given key, then downloads every poster on the calling
     * thread and stores each film under "kp-info-<kp>". Each element must have "kp" and
     * "image_url", or a JSONException is thrown. Because apply runs only after the loop, an
     * exception partway saves none of this call's preferences, but posters already written stay on
     * disk.
     */
    public void saveFilms(Context context, JSONArray films, String name) throws JSONException, IOException {
        SharedPreferences settings = context.getSharedPreferences("vmestetv", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name, films.toString());
        Log.d(TAG, name + " count=" + films.length());
        for (int i=0; i < films.length(); i++)  {
            JSONObject object = films.getJSONObject(i);

            String kp = object.getString("kp");
            String image_url = object.getString("image_url");

            cacheFilmImage(kp, image_url, context);

            editor.putString("kp-info-" + kp, object.toString());

        }

        editor.apply();
    }

    public JSONObject getFilmInfo(Context context, String kpID) {
        JSONObject result;
        SharedPreferences settings = context.getSharedPreferences("vmestetv", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        try {
            // "?x=1" gives the URL a query string so the token can be added with "&". The response
            // must contain a "data" object with "kp" and "image_url".
            JSONObject object = getJSONObjectFromURL(API_SERVER + "/api/m/kp/" + kpID + "?x=1");
            result = object.getJSONObject("data");

            String kp = result.getString("kp");
            String image_url = result.getString("image_url");
            cacheFilmImage(kp, image_url, context);
            editor.putString("kp-info-" + kp, result.toString());
            editor.apply();

            return result;

        } catch (IOException e) {
            Log.d(TAG, "getFilmInfo io exception");
            throw new RuntimeException(e);
        } catch (JSONException e) {
            Log.d(TAG, "getFilmInfo json exception");
            throw new RuntimeException(e);
        }
    }


    /**
     * A null context makes this do nothing. Network errors from popularFilms throw
     * RuntimeException before the try block. Inside it, JSON errors are rethrown, and IO errors
     * from poster downloads are only logged.
     */
    public void updatePopularFilms(Context context)  {
        Log.i(TAG, "updatePopularFilms");

        if (context == null) {
            return;
        }

        JSONObject object = popularFilms("mobile");

        try {
            object = object.getJSONObject("data");
            // Each saveFilms call applies its own edits, so if a later category is missing, the
            // earlier categories stay saved.
            saveFilms(context, object.getJSONArray("films"), "films");
            saveFilms(context, object.getJSONArray("serials"), "serials");

            saveFilms(context, object.getJSONArray("mults"), "mults");
            saveFilms(context, object.getJSONArray("anime"), "anime");

        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "updatePopularFilms json exception");
            throw new RuntimeException(e);
        } catch (IOException e) {
            SentryLogcatAdapter.e(TAG, "updatePopularFilms io exception");
        }

    }

    /**
     * A stored token that is missing comes through as null and is sent in the URL as the text
     * "null".
     */
    public void updateRooms(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences settings = context.getSharedPreferences("vmestetv", Context.MODE_PRIVATE);
        String user_token = settings.getString("user_token", null);
        updateRooms(context, user_token);
    }

    public void updateRooms(Context context, String user_token)  {
        Log.i(TAG, "updateRooms");

        if (context == null) {
            return;
        }

        try {
            JSONObject object = getJSONObjectFromURL(API_SERVER + "/api/m/rooms/?user_token=" + user_token);
            object = object.getJSONObject("data");

            // Room entries go through saveFilms too, so each one needs "kp" and "image_url", and
            // their posters are cached like films.
            saveFilms(context, object.getJSONArray("open_rooms"), "open_rooms");
            saveFilms(context, object.getJSONArray("my_rooms"), "my_rooms");

            SharedPreferences settings = context.getSharedPreferences("vmestetv", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putString("open_rooms", object.getJSONArray("open_rooms").toString());
            editor.putString("my_rooms", object.getJSONArray("my_rooms").toString());

            editor.apply();

        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "updatePopularFilms json exception");
            throw new RuntimeException(e);
        } catch (IOException e) {
            SentryLogcatAdapter.e(TAG, "updatePopularFilms io exception");
        }
    }


    public void saveHistory(String user_token, String kp) {
        try {
            // The response is ignored. Only the request reaching the server matters.
            getJSONObjectFromURL(API_SERVER + "/api/m/save/history/?kp=" + kp + "&user_token=" + user_token);
        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "updatePopularFilms json exception");
            throw new RuntimeException(e);
        } catch (IOException e) {
            SentryLogcatAdapter.e(TAG, "updatePopularFilms io exception");
        }
    }

    /**
     * Reads a top-level key of the stored profile JSON. The result is "" when the key is absent,
     * nothing is stored, or the stored text does not parse.
     */
    public static String getProfileParam(Context context, String param_name) {
        SharedPreferences settings = context.getSharedPreferences("vmestetv", Context.MODE_PRIVATE);
        try {
            JSONObject profile = new JSONObject(settings.getString("profile_data", "{}"));
            if (profile.has(param_name)) {
                return profile.getString(param_name);
            }
        } catch (JSONException e) {
            // unreadable profile data: fall back to an empty value
        }

        return "";
    }

    /**
     * Returns null when the request fails with an IOException, which is only logged. A
     * JSONException from parsing still reaches the caller.
     */
    public JSONObject setBookmark(String kp_id, String user_token) throws JSONException {
        try {
            return getJSONObjectFromURL(API_SERVER + "/api/m/bookmark/?kp=" + kp_id + "&user_token=" + user_token);

        } catch (IOException e) {
            SentryLogcatAdapter.e(TAG, "updatePopularFilms io exception");
        }
        return null;
    }
}
