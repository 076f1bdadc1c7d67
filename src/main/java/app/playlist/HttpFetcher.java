/*
 * Performs a blocking HTTP GET and returns the response body as a string, or null on any non-200
 * status or I/O failure. It does network work on the calling thread, which is why the AsyncTasks
 * in this package call it from doInBackground.
 */
package app.playlist;

import android.content.ContentValues;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class HttpFetcher {
    public String fetch(String address, ContentValues contentValues) {
        StringBuffer stringBuffer = new StringBuffer();
        if (contentValues == null) {
            stringBuffer.append("");
        } else {
            boolean separatorNeeded = false;
            for (Map.Entry<String, Object> entry : contentValues.valueSet()) {
                String key = entry.getKey();
                String value = entry.getValue().toString();
                if (separatorNeeded) {
                    stringBuffer.append("&");
                }
                stringBuffer.append(key);
                stringBuffer.append("=");
                stringBuffer.append(value);
                if (!separatorNeeded && contentValues.size() >= 2) {
                    separatorNeeded = true;
                }
            }
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.setDoInput(true);
            // Any status other than 200, including other 2xx codes, returns null, which callers
            // treat as a failed load or, for play info, as a direct URL.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String body = "";
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                // readLine strips \r\n, \n or \r endings and each line gets a \n back, so "a\r\nb"
                // becomes "a\nb\n", and an empty body becomes an empty string rather than null.
                body = body + readLine + "\n";
            }
            return body;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early returns, so the connection is released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
