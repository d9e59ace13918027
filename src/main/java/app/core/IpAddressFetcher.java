/*
 * Looks up network facts on a background thread and stores them in static AppStatus fields. The
 * mode given at construction selects the work: mode 0 reads a JSON reply and extracts its
 * "countryCode", while any other mode asks three HTTPS services in turn for the public IPv4
 * address. doInBackground returns the value or null, and onPostExecute then writes it on the UI
 * thread to AppStatus.countryCode or AppStatus.publicIp.
 */
package app.core;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class IpAddressFetcher extends AsyncTask<Void, Void, String> {
    /**
     * The same value chooses both the request in doInBackground and the field written in
     * onPostExecute.
     */
    public final int mode;

    public IpAddressFetcher(int mode) {
        this.mode = mode;
    }

    @Override // android.os.AsyncTask
    public final String doInBackground(Void[] voidArr) {
        switch (this.mode) {
            case 0:
                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new URL("http://ip-api.com/json").openStream()));
                    StringBuilder sb = new StringBuilder();
                    // The whole body is joined into one string before parsing, so a JSON reply
                    // spread over several lines still parses.
                    while (true) {
                        String line = bufferedReader.readLine();
                        if (line != null) {
                            sb.append(line);
                        } else {
                            bufferedReader.close();
                            // optString with a null fallback gives null when the key is absent;
                            // network or JSON errors are caught below and also give null.
                            return new JSONObject(sb.toString()).optString("countryCode", null);
                        }
                    }
                } catch (Exception ignored) {
                    return null;
                }

            default:
                // Asks each service in turn and returns the first reply that looks like an IPv4 address
                for (String address : new String[]{"https://checkip.amazonaws.com", "https://api.ipify.org", "https://ipv4.icanhazip.com"}) {
                    HttpsURLConnection httpsURLConnection = null;
                    BufferedReader bufferedReader = null;
                    try {
                        httpsURLConnection = (HttpsURLConnection) new URL(address).openConnection();
                        // Each service gets 7 seconds to connect and 7 to deliver data, so all
                        // three failing slowly costs roughly 42 seconds at most.
                        httpsURLConnection.setConnectTimeout(7000);
                        httpsURLConnection.setReadTimeout(7000);
                        bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream(), "UTF-8"));
                        String line = bufferedReader.readLine();
                        if (line != null && line.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) {
                            return line.trim();
                        }
                    } catch (Exception ignored) {
                    } finally {
                        // The finally block runs for every service, including the one whose match
                        // is returned, so each reader and connection is released.
                        if (bufferedReader != null) {
                            try {
                                bufferedReader.close();
                            } catch (Exception ignored) {
                            }
                        }
                        if (httpsURLConnection != null) {
                            httpsURLConnection.disconnect();
                        }
                    }
                }
                // Reached only when no service returned a matching first line.
                return null;
        }
    }

    @Override // android.os.AsyncTask
    public final void onPostExecute(String result) {
        switch (this.mode) {
            case 0:
                // A null result overwrites any earlier value, so a failed lookup clears the stored
                // field.
                AppStatus.countryCode = result;
                return;
            default:
                AppStatus.publicIp = result;
                return;
        }
    }
}
