package com.taldarel.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.taldarel.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Storage and network work shared by the screens and services:
 * - text files in the app's internal files folder, and maps kept there as "<name>.ser";
 * - string arrays in the preferences file "com.taldarel", kept as "<name>_size" plus one
 *   "<name>_<i>" per item, the scheme MainActivity and TrainerSelector read with their own
 *   loadArray;
 * - form posts to the app server (Constants.serverUrl) and file downloads.
 */
public class FileHelper {

    Context mContext;
    DownloadPdfCompleteListener downloadPdfListener;

    public FileHelper(Context context) {
        this.mContext = context;
    }

    /**
     * Counts a network only when it is a WIFI or MOBILE network and it is connected.
     */
    public boolean haveNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] nis = cm.getAllNetworkInfo();

        boolean hasWifi = false;
        boolean hasMobile = false;

        for (NetworkInfo info : nis) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) if (info.isConnected()) hasWifi = true;
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) if (info.isConnected()) hasMobile = true;
        }
        return hasWifi || hasMobile;
    }

    /**
     * Posts the map as an application/x-www-form-urlencoded form to the app server, in the map's
     * order, each key and value URL-encoded as UTF-8. Returns the reply body, or "noInternet" when
     * anything from connecting to reading fails (an HTTP error status included).
     */
    public String postToServer(Map<String, String> params) {
        String response;
        try {
            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (postData.length() != 0) postData.append('&');
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            byte[] postDataBytes = postData.toString().getBytes("UTF-8");

            HttpURLConnection conn = (HttpURLConnection) new URL(Constants.serverUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            conn.setDoOutput(true);
            conn.getOutputStream().write(postDataBytes);

            InputStream is = conn.getInputStream();
            response = convertStreamToString(is);
        } catch (Exception e) {
            Log.e("Exception", "postToServer: " + e.toString());
            response = "noInternet";
        }
        return response;
    }

    /**
     * Reads the whole stream as UTF-8, with "\n" after every line. Gives "" when reading fails.
     */
    public String convertStreamToString(InputStream is) {
        String s = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            s = sb.toString();
        } catch (Exception e) {
            Log.e("Exception", "convertStreamToString: " + e.toString());
        }
        return s;
    }

    /**
     * True unless the reply is a JSON object whose "errors" array is empty. A reply that does not
     * parse, or has no "errors" array, counts as having errors.
     */
    public boolean hasErrors(String response) {
        boolean toReturn = true;
        try {
            JSONObject jTop = new JSONObject(response);
            JSONArray errorsJSON = new JSONArray(jTop.optString("errors"));
            if (errorsJSON.length() == 0) toReturn = false;
        } catch (Exception e) {
            Log.e("Exception", "hasErrors: " + e.toString());
        }
        return toReturn;
    }

    /**
     * Writes the text to an internal file, replacing what was there.
     */
    public void writeToFile(String data, String fileName) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mContext.openFileOutput(fileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * The text of an internal file, its lines joined without line breaks. "prob" when the file is
     * missing or cannot be read.
     */
    public String readFromFile(String fileName) {
        String ret = "prob";
        try {
            InputStream inputStream = mContext.openFileInput(fileName);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();
            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }
            inputStream.close();
            ret = stringBuilder.toString();
        } catch (FileNotFoundException e) {
            Log.e("Exception", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("Exception", "Can not read file: " + e.toString());
        }
        return ret;
    }

    /**
     * True when a file exists at the absolute path; false for a null path.
     */
    public boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Deletes an internal file by name.
     */
    public boolean deleteFile(String fileName) {
        return mContext.deleteFile(fileName);
    }

    /**
     * Moves the file at one absolute path to another.
     */
    public boolean renameFile(String fromPath, String toPath) {
        return new File(fromPath).renameTo(new File(toPath));
    }

    /**
     * Keeps the map, in its order, in the internal file "<name>.ser".
     */
    public void writeMapToFile(Map<String, String> map, String name) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(mContext.openFileOutput(name + ".ser", Context.MODE_PRIVATE));
            out.writeObject(new LinkedHashMap<String, String>(map));
            out.close();
        } catch (IOException e) {
            Log.e("Exception", "writeMapToFile: " + e.toString());
        }
    }

    /**
     * The map kept under the name, in the order it was written. An empty map when there is none
     * or it cannot be read.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> readMapFromFile(String name) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        try {
            ObjectInputStream in = new ObjectInputStream(mContext.openFileInput(name + ".ser"));
            map.putAll((Map<String, String>) in.readObject());
            in.close();
        } catch (Exception e) {
            Log.e("Exception", "readMapFromFile: " + e.toString());
        }
        return map;
    }

    /**
     * The stored array; empty when none was saved.
     */
    public String[] loadArray(String arrayName) {
        SharedPreferences prefs = mContext.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        int size = prefs.getInt(arrayName + "_size", 0);
        String array[] = new String[size];
        for (int i = 0; i < size; i++)
            array[i] = prefs.getString(arrayName + "_" + i, null);
        return array;
    }

    /**
     * Replaces the stored array. Items left over from a longer earlier array are removed.
     */
    public boolean saveArray(String[] array, String arrayName) {
        SharedPreferences prefs = mContext.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        int oldSize = prefs.getInt(arrayName + "_size", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(arrayName + "_size", array.length);
        for (int i = 0; i < array.length; i++)
            editor.putString(arrayName + "_" + i, array[i]);

        for (int o = array.length; o < oldSize; o++) {
            editor.remove(arrayName + "_" + o);
        }

        return editor.commit();
    }

    /**
     * Appends the item to the stored array unless it is already in it.
     */
    public boolean addToSavedArrayNoDuplicate(String item, String arrayName) {
        List<String> list = new ArrayList<String>();
        for (String s : loadArray(arrayName)) {
            if (item.equals(s)) return true;
            list.add(s);
        }
        list.add(item);
        return saveArray(list.toArray(new String[list.size()]), arrayName);
    }

    /**
     * Removes every copy of the item from the stored array. Note the argument order: array name
     * first, the reverse of addToSavedArrayNoDuplicate.
     */
    public boolean removeFromArray(String arrayName, String item) {
        List<String> list = new ArrayList<String>();
        for (String s : loadArray(arrayName)) {
            if (!s.equals(item)) list.add(s);
        }
        return saveArray(list.toArray(new String[list.size()]), arrayName);
    }

    /**
     * The parts of a path or url between its slashes; the last part is the file name.
     */
    public static String[] splitPath(String path) {
        return path.split("/");
    }

    /**
     * Writes the bitmap into the file as a JPEG.
     */
    public void bitmapToFile(Bitmap bitmap, File file) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        fos.flush();
        fos.close();
    }

    /**
     * Resolves both paths canonically, so a name like "../x" that would land outside the folder
     * fails.
     */
    private static boolean isInsideFolder(File folder, String fileName) {
        try {
            String base = folder.getCanonicalPath();
            String target = new File(folder, fileName).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads the url into the app's external "PTDVideos" folder under the given file name,
     * making the folder if needed. Runs on the calling thread. On failure the partial file is
     * deleted and false is returned; a name that would land outside the folder is refused.
     */
    public boolean downloadVideoFile(String urlString, String fileName) {
        File videoDir = new File(mContext.getExternalFilesDir(null) + File.separator + "PTDVideos");
        if (!isInsideFolder(videoDir, fileName)) return false;
        File videoFile = new File(videoDir, fileName);
        try {
            videoDir.mkdir();
            downloadToFile(urlString, videoFile);
            return true;
        } catch (Exception e) {
            Log.e("Exception", "downloadVideoFile: " + e.toString());
            videoFile.delete();
            return false;
        }
    }

    private void downloadToFile(String urlString, File file) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(urlString).openConnection();
        c.setRequestMethod("GET");
        c.connect();
        InputStream inputStream = c.getInputStream();
        FileOutputStream fos = new FileOutputStream(file);
        byte[] buffer = new byte[1024];
        int bufferLength = 0;
        while ((bufferLength = inputStream.read(buffer)) > 0) {
            fos.write(buffer, 0, bufferLength);
        }
        fos.close();
        inputStream.close();
    }

    /**
     * The listener told when the next asynchDownloadPdf has finished.
     */
    public void setDownloadPdfListener(DownloadPdfCompleteListener listener) {
        this.downloadPdfListener = listener;
    }

    /**
     * Downloads the url to the absolute local path on a background thread, making the folder if
     * needed, then calls the listener's onComplete on the UI thread. A failed download deletes the
     * partial file and does not call the listener.
     */
    public void asynchDownloadPdf(String url, String localPath) {
        new DownloadPdfTask().execute(url, localPath);
    }

    private class DownloadPdfTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            File pdfFile = new File(params[1]);
            try {
                pdfFile.getParentFile().mkdirs();
                downloadToFile(params[0], pdfFile);
                return true;
            } catch (Exception e) {
                Log.e("Exception", "asynchDownloadPdf: " + e.toString());
                pdfFile.delete();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean downloaded) {
            if (downloaded && downloadPdfListener != null) {
                downloadPdfListener.onComplete();
            }
        }
    }
}
