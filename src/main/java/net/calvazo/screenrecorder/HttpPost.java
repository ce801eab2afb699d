/*
 * Sends a byte payload as a JSON POST on an AsyncTask background thread, then hands the response
 * text to an HttpCallback on the main thread. doInBackground runs performCall, which stores the
 * status in responseCode, and onPostExecute reads that field afterwards, so the two steps share
 * state through the instance. Only status 200 counts as success. Any other code, including 0 when
 * no response arrived, goes to processFailed together with whatever text was read.
 */
package net.calvazo.screenrecorder;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpPost extends AsyncTask<String, Void, String> {
    /**
     * Applies separately to connecting and to each read, 10 seconds each.
     */
    private static final int TIMEOUT_MS = 10000;
    public HttpCallback delegate;
    public String requestURL;
    public byte[] data;
    public int responseCode = 0;
    public HashMap<String,String> headers;

    /**
     * All request data comes from the constructor; arguments passed to execute are ignored.
     */
    public HttpPost(String url, byte[] payload, HashMap<String,String>  hdrs, HttpCallback cb) {
        delegate = cb;
        requestURL = url;
        headers = hdrs;
        data = payload;
    }

    @Override
    protected String doInBackground(String... params) {
        return performCall(requestURL, this.data, this.headers);
    }

    @Override
    protected void onPostExecute(String result) {
        if (responseCode == HttpURLConnection.HTTP_OK)
            delegate.processFinish(result);
        else
            delegate.processFailed(responseCode, result);
    }

    public String performCall(String url, byte[] dataToSend, HashMap<String,String> headersToSend) {
        String rmsg = "";
        try {
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // These defaults are set before the caller's headers, so a header of the same name
            // replaces them.
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");

            //add headers
            Iterator<Map.Entry<String, String>> it = headersToSend.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pair = it.next();
                String key = pair.getKey().toString();
                String value =  pair.getValue().toString();
                conn.setRequestProperty(key, value);
            }

            OutputStream os = conn.getOutputStream();
            os.write(dataToSend);
            os.flush();
            os.close();

            responseCode = conn.getResponseCode();
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String output;
            while ((output = br.readLine()) != null) {
                // Lines are joined without separators, so newlines in the body are dropped.
                rmsg += output;
            }

            br.close();
        } catch (Exception e){
            e.printStackTrace();
        }
        return rmsg;
    }
}
