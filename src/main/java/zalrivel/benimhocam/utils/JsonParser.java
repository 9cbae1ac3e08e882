/*
 * Performs a blocking HTTP request with form parameters and returns the reply parsed as a JSON
 * object. makeRequest first sends either a POST with the pairs as a URL-encoded body or a GET with
 * them appended as a utf-8 query string. It then reads the whole reply into a string line by line
 * and parses that string. Each stage catches its own errors, so a failure shows up as a null
 * result rather than a thrown exception.
 */
package zalrivel.benimhocam.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    public JSONObject makeRequest(String requestUrl, String method, List<NameValuePair> nameValuePairs) {
        InputStream responseStream = null;
        JSONObject jsonResult = null;
        String responseText = "";
        try {
            // The method name is matched case-sensitively, so "post" or "get" sends nothing.
            if (method.equals("POST")) {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(requestUrl);
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = client.execute(httpPost);
                HttpEntity entity = response.getEntity();
                responseStream = entity.getContent();
            } else if (method.equals("GET")) {
                DefaultHttpClient client = new DefaultHttpClient();
                // Example: the pairs a=1 and b="x y" give requestUrl + "?a=1&b=x+y"; an empty list
                // leaves a trailing "?".
                String fullUrl = requestUrl + "?" + URLEncodedUtils.format(nameValuePairs, "utf-8");
                HttpGet httpGet = new HttpGet(fullUrl);
                HttpResponse response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();
                responseStream = entity.getContent();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the request failed or the method was neither "POST" nor "GET", responseStream is
        // still null, this read fails and the result is null.
        try {
            // ISO-8859-1 turns each byte into one char, whatever charset the server declared; the
            // reader's buffer holds 8 chars.
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so each one is restored as "\n"; a reply of "{}"
                // becomes "{}\n", which JSONObject still parses.
                stringBuilder.append(line).append("\n");
            }
            responseText = stringBuilder.toString();
        } catch (Exception e) {
            Log.e("Buffer Error", "Error converting result " + e.toString());
        } finally {
            try {
                // Runs whether or not reading succeeded, so the stream is closed on both paths.
                if (responseStream != null) responseStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // On a failed request or a parse failure the result is null.
            jsonResult = new JSONObject(responseText);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }
        return jsonResult;
    }
}
