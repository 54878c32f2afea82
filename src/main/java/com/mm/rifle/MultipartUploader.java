/*
 * Sends one file and a set of text fields as a multipart/form-data POST over HttpURLConnection,
 * and returns the first line of the reply on success. The body is written in a fixed order: each
 * field part, the file part header, the file bytes, then the closing boundary. An IOException at
 * any step is logged and ends as null.
 */
package com.mm.rifle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * multipart/form-data 上传文件
 */
class MultipartUploader {

    private static final String LINE_END = "\r\n";

    /**
     * Posts each param as a form field and the file under fileKey. Returns the first line of the
     * reply when the status is 200, else null.
     */
    public static String upload(String url, String fileKey, File file, Map<String, String> params) {
        // A random UUID as boundary makes a clash with the field or file contents unlikely.
        String boundary = UUID.randomUUID().toString();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // With 15 second limits on connecting and on reading, a server that does not answer
            // cannot hold the calling thread forever.
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream os = connection.getOutputStream();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Each field is one part: a boundary line, a disposition naming the key, a
                    // text/plain header, a blank line, and then the value.
                    os.write(("--" + boundary + LINE_END
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END
                            + "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END
                            + entry.getValue() + LINE_END).getBytes("UTF-8"));
                }
            }
            os.write(("--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + fileKey + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                    + "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes("UTF-8"));
            InputStream fis = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
            } finally {
                fis.close();
            }
            // The CRLF ends the file bytes, and the boundary with two trailing dashes marks the
            // end of the body.
            os.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
            os.flush();
            os.close();

            // getResponseCode sends the request and waits for the status; any code other than 200,
            // even another 2xx, counts as failure.
            if (connection.getResponseCode() != 200) {
                RifleLog.logInfoTagged("upload file failed, http code: %d", connection.getResponseCode());
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                // Only the first line is read, and an empty body gives null, the same result as a
                // failure.
                return reader.readLine();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            RifleLog.logThrowable(e);
            return null;
        }
    }
}
