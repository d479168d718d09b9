/*
 * Downloads a URL's whole body into memory over HttpURLConnection, copying 1024-byte chunks into a
 * growing buffer, and disconnects in finally whether it returns or throws.
 */
package com.pelvenor.lot.wemocontroller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlFetcher {

    /**
     * The bytes at urlSpec; an IOException when it can't be read or doesn't answer 200 OK.
     */
    public byte[] getUrlBytes(String urlSpec) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlSpec).openConnection();
        try {
            // getResponseCode() sends the request, and any status but 200 becomes an IOException
            // with the status message and the URL, including other 2xx and redirects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseMessage() + ": with " + urlSpec);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            // Only bytesRead bytes of each chunk are written, since a read can fill the buffer
            // only partly; read gives -1 at the end of the stream, which ends the loop.
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
