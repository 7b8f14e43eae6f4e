/*
 * Background IntentService that sends saves queued while offline. Each queue is a named array of
 * map-file names kept by FileHelper. onHandleIntent walks five queues in turn on the service's
 * worker thread, posting each stored map and deleting its ".ser" file on success. saveArrayOfMaps
 * sends plain form posts and checks a "status" field; saveArrayOfMapsWithFile sends multipart
 * uploads of a referenced file and checks for an empty "errors" array. After each pass, the queue
 * is rewritten to hold only the names still pending.
 */
package com.taldarel;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.taldarel.support.FileHelper;
import com.taldarel.support.MultipartUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveService extends IntentService
{
    Context mContext;
    FileHelper fileHelper;
    PTDUser user;

    Intent globint = new Intent();

    public SaveService()
    {
        super("SaveService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The fields are set on each intent; the helper methods below rely on fileHelper and user
        // being ready.
        globint = intent;
        mContext = this;
        user = new PTDUser(mContext);
        fileHelper = new FileHelper(mContext);

        // Nothing is attempted offline, so the queues stay as they are for the next start.
        if (fileHelper.haveNetworkConnection())
        {
            saveArrayOfMaps("recordsToServer");
            saveArrayOfMaps("foodLater");
            saveArrayOfMaps("adherenceLater");
            saveArrayOfMapsWithFile("compVidsLater");
            saveArrayOfMapsWithFile("progressPhotoLater");
        }
    }

    public void saveArrayOfMaps(String key)
    {
        ArrayList<String> tempUnsaved = new ArrayList<>();

        // Each name identifies a map file read by readMapFromFile. Its stored form is the name
        // plus ".ser", which is what gets deleted.
        String[] theArray = fileHelper.loadArray(key);

        for(int i=0; i<theArray.length; i++)
        {
            if (saveHttp(theArray[i]))
            {
                String theFileName = theArray[i] + ".ser";
                fileHelper.deleteFile(theFileName);
            }
            else
            {
                tempUnsaved.add(theArray[i]);
            }
        }

        // Need to re-add the failures
        String[] tempArray = new String[tempUnsaved.size()];
        tempArray = tempUnsaved.toArray(tempArray);
        // Overwrites the queue with only the failed names, e.g. [a, b, c] with b failing leaves
        // [b].
        fileHelper.saveArray(tempArray, key);
    }

    private void saveArrayOfMapsWithFile(String mapfile)
    {
        if (fileHelper.haveNetworkConnection())
        {
            ArrayList<String> tempUnsaved = new ArrayList<>();

            String[] theArray = fileHelper.loadArray(mapfile);

            for(int i=0; i<theArray.length; i++)
            {
                String fileName = theArray[i];
                Map<String, String> theMap = fileHelper.readMapFromFile(fileName);
                int attempts = 0;
                if(theMap.get("saveAttempts") != null)
                {
                    attempts = Integer.parseInt(theMap.get("saveAttempts"));
                }
                // A successful upload removes the stored map file.
                if (postToServerWithFile(theMap))
                {
                    String theFileName = theArray[i] + ".ser";
                    fileHelper.deleteFile(theFileName);
                }
                else
                {
                    attempts++;
                    if(attempts<=3)
                    {
                        tempUnsaved.add(theArray[i]);
                    }
                    theMap.put("saveAttempts", Integer.toString(attempts));
                    fileHelper.writeMapToFile(theMap, fileName);
                }
            }

            // Need to re-add the failures
            String[] tempArray = new String[tempUnsaved.size()];
            tempArray = tempUnsaved.toArray(tempArray);
            fileHelper.saveArray(tempArray, mapfile);
        }
    }

    private Boolean saveHttp(String fileName)
    {
        Boolean result = false;

        // Posts the stored params unchanged. Records and notes queued by ResultsTrackingSheet
        // already carry rtype, uid and token.
        Map<String, String> paramsMap = fileHelper.readMapFromFile(fileName);

        String json = fileHelper.postToServer(paramsMap);

        try
        {
            // Success needs a JSON body whose "status" is exactly "success", or, for the food
            // diary and adherence saves, the array their screens read with "correct" second. A
            // non-JSON body or any other status counts as failure and keeps the entry queued.
            if (json.startsWith("[")) return new JSONArray(json).getString(1).equals("correct");
            JSONObject obj = new JSONObject(json);
            String status = obj.optString("status");
            if(status.equals("success"))
            {
                result = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    private Boolean postToServerWithFile(Map<String, String> map)
    {
        String charset = "UTF-8";
        Boolean result = false;

        try
        {
            // There is no upload unless filePath is non-empty and names an existing file;
            // otherwise result stays false.
            if (map.get("filePath") != null && !map.get("filePath").equals("") && fileHelper.fileExists(map.get("filePath")))
            {
                File uploadFile1 = new File(map.get("filePath"));
                String requestURL = Constants.serverUrl;

                MultipartUtility multipart = new MultipartUtility(requestURL, charset);

                multipart.addHeaderField("User-Agent", "CodeJava");
                multipart.addHeaderField("Test-Header", "Header-Value");

                // Every map entry, including filePath itself, is sent as a form field alongside
                // the "ptd_upload_file" file part.
                for (Map.Entry<String, String> entry : map.entrySet())
                {
                    multipart.addFormField(entry.getKey(), String.valueOf(entry.getValue()));
                }

                multipart.addFilePart("ptd_upload_file", uploadFile1);

                List<String> response = multipart.finish();

                String json = "";

                // Only the first line of the response is parsed.
                if (response.size() > 0)
                {
                    json = response.get(0);
                }

                try
                {
                    JSONObject obj = new JSONObject(json);
                    // A missing "errors" key gives "", which does not parse as an array, so it
                    // counts as failure. Only an empty array counts as success.
                    JSONArray errors = new JSONArray(obj.optString("errors"));
                    if (errors.length() == 0)
                    {
                        result = true;
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        } catch (IOException ex) {
            // IO failures are printed and reported as false.
            System.err.println(ex);
        }

        return result;
    }
}
