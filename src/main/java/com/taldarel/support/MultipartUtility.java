package com.taldarel.support;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends one multipart/form-data POST: form fields and files are written to the open connection as
 * they are added, and finish closes the body and reads the reply.
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private HttpURLConnection httpConn;
    private String charset;
    private OutputStream outputStream;
    private PrintWriter writer;

    /**
     * Opens the POST connection with a boundary made from the current time.
     */
    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;

        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /**
     * Header fields must be added before the first form field or file, which opens the body.
     */
    public void addHeaderField(String name, String value) {
        httpConn.setRequestProperty(name, value);
    }

    public void addFormField(String name, String value) throws IOException {
        PrintWriter out = getWriter();
        out.append("--" + boundary).append(LINE_FEED);
        out.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
        out.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
        out.append(LINE_FEED);
        out.append(value).append(LINE_FEED);
        out.flush();
    }

    /**
     * Sends the file's bytes under fieldName, with its own name and a content type guessed from
     * that name.
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        PrintWriter out = getWriter();
        out.append("--" + boundary).append(LINE_FEED);
        out.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
        out.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
        out.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        out.append(LINE_FEED);
        out.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead = -1;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();

        out.append(LINE_FEED);
        out.flush();
    }

    /**
     * Ends the body and returns the reply, one element per line. A status other than 200 throws
     * an IOException.
     */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<String>();

        PrintWriter out = getWriter();
        out.append("--" + boundary + "--").append(LINE_FEED);
        out.close();

        int status = httpConn.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();
            httpConn.disconnect();
        } else {
            throw new IOException("Server returned non-OK status: " + status);
        }

        return response;
    }

    private PrintWriter getWriter() throws IOException {
        if (writer == null) {
            outputStream = httpConn.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
        }
        return writer;
    }
}
