/*
 * Fetches a Shoutcast server's 7.html status page on the task's background thread and turns its
 * comma-separated body into a TrackMetadata, which the base task hands to the listener.
 * doInBackground builds the status URL from the station URL's scheme, host and port. It then reads
 * the whole response as UTF-8 and passes the text to the static parse. A failed connection, a
 * timeout, a missing body, too few fields or a field that isn't a number all yield the shared
 * empty() marker.
 */
package fine.radio.bigband;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a station server's Shoutcast status page, scheme://host:port/7.html, whose body is
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Any failure gives TrackMetadata.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            URL stationUrl = new URL(urls[0]);
            int port = (stationUrl.getPort() != -1) ? stationUrl.getPort() : stationUrl.getDefaultPort();
            URL statusUrl = new URL(stationUrl.getProtocol() + "://" + stationUrl.getHost() + ":" + port + "/7.html");
            HttpURLConnection connection = (HttpURLConnection)statusUrl.openConnection();
            try {
                // The server answers 7.html only to a browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Each timeout is 10 seconds. A timeout is an IOException, so a silent server also
                // ends in empty().
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
                // The body is decoded as UTF-8 whatever the server declares.
                return parse(out.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return TrackMetadata.empty();
        }
    }

    /**
     * Parses the page; the song title is the rest of the body after the sixth comma and may hold
     * commas itself.
     */
    static TrackMetadata parse(String html) {
        // The tags are searched in a lowercased copy so <BODY> also matches, while the fields are
        // cut from the original so the title keeps its case.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if ((start < 0) || (end < start)) {
            return TrackMetadata.empty();
        }
        // The limit of 7 leaves commas in the title, e.g. "<body>3,1,5,100,2,128,Duke,
        // Count</body>" gives the title "Duke, Count".
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than six commas in the body means the page is not a status line.
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        try {
            // The six numbers are trimmed before parsing, but the title is kept exactly as sent.
            return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
