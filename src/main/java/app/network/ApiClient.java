/*
 * Sends one HTTP request per call to a single endpoint fixed at construction, using Apache
 * HttpClient, and folds the outcome into a string whose first character is a status flag. Each of
 * the DELETE, GET, POST and PUT methods builds its own client with a 10 second connect and 20
 * second read timeout. It then sets headers and a body according to a numeric content type,
 * executes the request and reads the whole reply body as text. Transport failures, unreadable
 * replies and encoding failures come back as "0" plus a user-facing message instead of an
 * exception. The auth token comes either from AppContext or from the caller.
 */
package app.network;

import app.base.AppUtils;

import com.melleza.core.AppContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The suppressed warnings cover the raw HashMap parameters and the Map.Entry casts; keys and
 * values are read only through toString or handed to JSONObject.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ApiClient {
    // This is the request target for every send method. It is set once in the constructor and
    // never changed, so one instance serves one endpoint.
    private String url;

    public ApiClient(String url) {
        // The system property melleza.api.base (e.g. http://127.0.0.1:8080) sends every request to
        // another server, keeping the path; unset, the URL goes out as written.
        String base = System.getProperty("melleza.api.base");
        // Only the scheme and host, up to the first slash, are replaced, so the path and query
        // string of the given URL are kept.
        this.url = base == null ? url : url.replaceFirst("^https?://[^/]+", base);
        AppUtils.logLongMessage("URL: " + url);
    }

    // Results start with "1" followed by the response body on success, or "0" followed by an error message.
    public String sendDelete(HashMap data, int contentType) {
        // "1" is the success flag, and the body is appended after it so a caller can test the
        // first character and take the rest; for example, a body {"ok":true} returns
        // "1{"ok":true}".
        String response = "1";
        final HttpParams httpParams = new BasicHttpParams();
        // The connection must open within 10000 ms, and a read that waits 20000 ms without data
        // fails with an IOException, which ends in the catch blocks below.
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        // A new client is built for each call, so no connection or cookie state carries over
        // between requests.
        HttpClient client = new DefaultHttpClient(httpParams);
        HttpDelete delete = new HttpDelete(url);
        // Only contentType 1 adds the stored token; with any other value the DELETE goes out with
        // no extra header.
        if (contentType == 1)
            delete.setHeader("X-Auth-Token", AppContext.getAuthToken());

        HttpResponse httpResponse = null;
        try {
            // ClientProtocolException is a subclass of IOException, so it must be caught first;
            // both catch blocks return the same message.
            httpResponse = client.execute(delete);
        } catch (ClientProtocolException e2) {

            e2.printStackTrace();
            return "0"
                    + "Unable to connect to server. Please check your internet connection or try again later.";
        } catch (IOException e2) {
            e2.printStackTrace();
            return "0"
                    + "Unable to connect to server. Please check your internet connection or try again later.";
        }

        try {
            // The status code is not inspected, so a 4xx or 5xx reply is still prefixed with "1".
            // A reply with no entity (e.g. 204) makes EntityUtils.toString throw
            // IllegalArgumentException, reported as an invalid response.
            response = response + EntityUtils.toString(httpResponse.getEntity());
        } catch (ParseException | IllegalArgumentException e1) {

            e1.printStackTrace();
            return "0" + "Invalid response from server";
        } catch (IOException e1) {

            e1.printStackTrace();
            return "0"
                    + "Unable to connect to server. Please check your internet connection or try again later.";
        }

        return response;
    }

    public String sendGet(HashMap data, int contentType) {
        String response = "1";
        final HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        HttpClient client = new DefaultHttpClient(httpParams);
        HttpGet get = new HttpGet(url);
        // Headers are added only for contentType 1. In that case data must be non-null, with
        // non-null keys and values, because each one is turned into a string.
        if (contentType == 1) {
            get.setHeader("Content-Type", "application/json");
            // every map entry is sent as a request header
            Iterator it = data.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();

                // setHeader replaces any header of the same name, so a "Content-Type" key in data
                // overrides the JSON type set above; entries are applied in HashMap iteration
                // order.
                get.setHeader(entry.getKey().toString(), entry.getValue().toString());
            }
        }

        HttpResponse httpResponse = null;
        try {
            httpResponse = client.execute(get);
        } catch (ClientProtocolException e2) {
            e2.printStackTrace();
            return "0"
                    + "Unable to connect to server. Please check your internet connection or try again later.";
        } catch (IOException e2) {
            e2.printStackTrace();
            return "0"
                    + "Unable to connect to server. Please check your internet connection or try again later.";
        }

        try {
            // As in sendDelete, the status is ignored and a reply without an entity yields
            // "0Invalid response from server".
            response = response + EntityUtils.toString(httpResponse.getEntity());
        } catch (ParseException | IllegalArgumentException e1) {
            e1.printStackTrace();
            return "0" + "Invalid response from server";
        } catch (IOException e1) {
            e1.printStackTrace();
            return "0"
                    + "Unable to connect to server. Please check your internet connection or try again later.";
        }

        return response;
    }

    // contentType: 2 = form encoded, 3 = JSON with the stored auth token, 4 = JSON with the given token
    public String sendPostRequest(String signature, String token, HashMap data, int contentType) {

        String response = "1";
        final HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);

        HttpClient client = new DefaultHttpClient(httpParams);
        HttpPost post = new HttpPost(url);
        // Each map entry becomes a name=value pair encoded as UTF-8, so {"q":"a b"} produces the
        // body q=a+b. Pair order follows HashMap iteration.
        if (contentType == 2) {
            post.setHeader("Content-Type", "application/x-www-form-urlencoded");
            Iterator it = data.entrySet().iterator();
            List<NameValuePair> params = new ArrayList<NameValuePair>(data.size());
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();

                params.add(new BasicNameValuePair(entry.getKey().toString(), entry.getValue()
                        .toString()));
            }

            try {
                // A charset failure here is reported with the same invalid-response message as a
                // bad reply, even though no request was sent.
                post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                return "0" + "Invalid response from server";
            }
        }
        else if (contentType == 3) {

            // A missing or empty stored token leaves the header out rather than sending it blank.
            if (AppContext.getAuthToken() != null && !AppContext.getAuthToken().equals("")) {
                post.setHeader("X-Auth-Token", AppContext.getAuthToken());
            }

            post.setHeader("Content-Type", "application/json");

            // body is already a string before the second object is built, so removing keys from
            // the logged copy cannot change what is sent.
            JSONObject json = new JSONObject(data);
            String body = json.toString();
            // The log leaves out the log-in's username and email.
            JSONObject logged = new JSONObject(data);
            logged.remove("username");
            logged.remove("email");
            AppUtils.logLongMessage(logged.toString());
            try {
                post.setEntity(new StringEntity(body, HTTP.UTF_8));
            } catch (UnsupportedEncodingException e1) {

                e1.printStackTrace();
                return "0" + "Invalid response from server";
            }
        }
        else if(contentType == 4){
            // The caller's token is used as given, with no null or empty check unlike type 3, and
            // the body is logged in full.
            post.setHeader("X-Auth-Token", token);
            post.setHeader("Content-Type", "application/json");

            JSONObject json = new JSONObject(data);
            String body = json.toString();
            AppUtils.logLongMessage(body);
            try {
                post.setEntity(new StringEntity(body, HTTP.UTF_8));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                return "0" + "Invalid response from server";
            }
        }

        // For a contentType outside 2 to 4, the POST goes out with no Content-Type header and no
        // body.
        HttpResponse httpResponse = null;
        try {
            httpResponse = client.execute(post);
        } catch (ClientProtocolException e2) {

            e2.printStackTrace();
            // Unlike the other methods, the POST path also writes the exception text to the
            // AppUtils log before returning the generic message.
            AppUtils.logLongMessage("Client Protocol Exception: " + e2.getLocalizedMessage());
            return "0"
                    + "Unable to connect to server. Please check your internet connection or try again later.";
        } catch (IOException e2) {
            e2.printStackTrace();
            AppUtils.logLongMessage("IO Exception: " + e2.getLocalizedMessage());
            return "0"
                    + "Unable to connect to server. Please check your internet connection or try again later.";
        }

        // A reply with no entity is reported here in the same way as in sendDelete.
        try {
            response = response + EntityUtils.toString(httpResponse.getEntity());

        } catch (ParseException | IllegalArgumentException e1) {
            e1.printStackTrace();
            AppUtils.logLongMessage("Response Parse Exception: " + e1.getLocalizedMessage());
            return "0" + "Invalid response from server";
        } catch (IOException e1) {
            e1.printStackTrace();
            AppUtils.logLongMessage("Response IO Exception: " + e1.getLocalizedMessage());
            return "0"
                    + "Unable to connect to server. Please check your internet connection or try again later.";
        }
        return response;
    }

    public String sendPost(HashMap data, int contentType) {
        // Passes null for both signature and token. The token is read only by type 4, so this
        // entry point suits types 2 and 3.
        return sendPostRequest(null, null, data, contentType);
    }

    public String sendPostWithToken(HashMap data,String token, int contentType) {
        // The argument order differs: this method takes data before token, while sendPostRequest
        // takes token before data.
        return sendPostRequest(null, token, data, contentType);
    }

    public String sendPut(HashMap data, int contentType) {
        String response = "1";
        final HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        HttpClient client = new DefaultHttpClient(httpParams);
        HttpPut put = new HttpPut(url);
        // Only contentType 3 sets headers and a body, and here the stored token is set without the
        // non-empty check used by POST type 3. Other values send a PUT with no body.
        if (contentType == 3) {
            put.setHeader("X-Auth-Token", AppContext.getAuthToken());
            put.setHeader("Content-Type", "application/json");
            JSONObject json = new JSONObject(data);
            String body = json.toString();
            AppUtils.logLongMessage(body);
            try {
                // "UTF8" is accepted by Java as an alias of UTF-8, so the body is encoded the same
                // way as the POST bodies.
                put.setEntity(new StringEntity(body, "UTF8"));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                return "0" + "Invalid response from server";
            }
        }
        HttpResponse httpResponse = null;
        try {
            // Failures are turned into the same flagged messages as in sendDelete.
            httpResponse = client.execute(put);
        } catch (ClientProtocolException e2) {

            e2.printStackTrace();
            return "0"
                    + "Unable to connect to server. Please check your internet connection or try again later.";
        } catch (IOException e2) {
            e2.printStackTrace();
            return "0"
                    + "Unable to connect to server. Please check your internet connection or try again later.";
        }

        try {
            // The reply body, whatever its status, is appended after the "1" flag.
            response = response + EntityUtils.toString(httpResponse.getEntity());
        } catch (ParseException | IllegalArgumentException e1) {
            e1.printStackTrace();
            return "0" + "Invalid response from server";
        } catch (IOException e1) {
            e1.printStackTrace();
            return "0"
                    + "Unable to connect to server. Please check your internet connection or try again later.";
        }

        return response;
    }
}
