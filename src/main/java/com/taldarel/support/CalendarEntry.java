/*
 * Wraps one schedule entry parsed from a JSON object and acts on it for the user. The constructor
 * reads the JSON fields, then turns date_string into a Date plus display texts. setCommunicator
 * must be called before checking in or viewing, because the user, the progress display and most
 * screen launches go through that Communicator. checkIn and checkInUndo change checkInTime locally
 * and post it on a background CheckInTask, while viewCompanion picks a screen, dialog or
 * attachment viewer from the entry's type.
 */
package com.taldarel.support;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.taldarel.Adherence;
import com.taldarel.FoodDiary;
import com.taldarel.InstNut;
import com.taldarel.PDFViewer;
import com.taldarel.PTDUser;
import com.taldarel.ProgressPhotoSheet;
import com.taldarel.ResultsTrackingSheet;
import com.taldarel.ShowProgram;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarEntry {

  TimeHelper timeHelper = new TimeHelper();
  Context mContext;
  String title = "";
  String dateString = "";
  String notes = "";
  String type = "";
  String attachmentType = "";
  String filePath = "";
  int eventId = 0;
  int scheduledId = 0;
  int progNum = 0;
  /**
   * Seconds since the epoch when the user checked in; 0 means not checked in, which is what
   * checkInUndo sets.
   */
  long checkInTime = 0;
  Date date = new Date();
  String dateText = "";
  String timeText = "";
  Communicator communicator;
  FileHelper fileHelper;

  /**
   * Implemented by the hosting screen: it launches intents passed from viewCompanion, shows and
   * hides progress around the check-in post, and supplies the signed-in user.
   */
  public interface Communicator {
    void viewCompanion(Intent intent);

    void startProgress();

    void stopProgress();

    //Provide access to user, token, client, etc.
    PTDUser getPTDUser();
  }

  List<Exception> exceptions = new ArrayList<Exception>();

  /**
   * Order matters: processJSONObject must fill dateString before dealWithTime parses it.
   */
  public CalendarEntry(Context context, JSONObject json) {
    mContext = context;
    fileHelper = new FileHelper(this.mContext);
    processJSONObject(json);
    dealWithTime();
  }

  public Date getDate() {
    return date;
  }

  public String getType() {
    return type;
  }

  public String getDateText() {
    return dateText;
  }

  public String getTimeText() {
    return timeText;
  }

  public String getTitle() {
    return title;
  }

  public int getScheduledId() {
    return scheduledId;
  }

  public int getEventId() {
    return eventId;
  }

  public int getProgNum() {
    return progNum;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDateString() {
    return dateString;
  }

  public String getNotes() {
    return notes;
  }

  public double getCheckInTime() {
    return checkInTime;
  }

  /**
   * A fresh instance per call means callers never share SimpleDateFormat's mutable state; the
   * pattern gives weekday, two-digit day and month, in the default locale.
   */
  public static SimpleDateFormat getSimpleDateFormatForDateString() {
    return new SimpleDateFormat("EEE dd MMM");
  }

  private void processJSONObject(JSONObject json) {

    // optString returns an empty string for absent keys, so the four numeric fields throw
    // NumberFormatException when missing or non-numeric, and the constructor fails.
    title = json.optString("title");
    type = json.optString("type");
    dateString = json.optString("date_string");
    notes = json.optString("notes");
    eventId = Integer.parseInt(json.optString("event_id"));
    scheduledId = Integer.parseInt(json.optString("scheduled_id"));
    progNum = Integer.parseInt(json.optString("prog_num"));
    checkInTime = Long.parseLong(json.optString("check_in_time"));
    attachmentType = json.optString("attachment_type");
    filePath = json.optString("file_path");
  }

  private void dealWithTime() {

    // dateText and timeText are both derived from this one Date.
    date = timeHelper.scheduleDateStringToDate(getDateString());
    dateText = getSimpleDateFormatForDateString().format(date);
    // 12-hour with an AM/PM marker: 2:30 in the afternoon gives "02:30 PM", while
    // getTimeText24NoAMPM gives "14:30".
    timeText = (new SimpleDateFormat("hh:mm aaa")).format(date);

  }

  public String getTimeText24NoAMPM() {
    return (new SimpleDateFormat("HH:mm")).format(this.date);
  }

  public void checkIn() {
    Date date = new java.util.Date();
    String timey = timeHelper.scheduleDatetoString(date);
    // Integer division of milliseconds, e.g. 90,500 ms stores 90; the server gets the TimeHelper
    // string form instead.
    checkInTime = date.getTime() / 1000;
    checkInToServer(timey);
  }

  public void checkInUndo() {
    checkInTime = 0;
    // Resets the local value to 0 and sends the same request with an empty time string.
    checkInToServer("");
  }

  private void checkInToServer(String checkInTimeStr) {
    // LinkedHashMap keeps the parameters in insertion order; each user value comes from the
    // Communicator, which must already be set.
    Map<String, String> params = new LinkedHashMap<>();
    params.put("rtype", "checkIn");
    params.put("uid", Integer.toString(communicator.getPTDUser().getUserId()));
    params.put("token", communicator.getPTDUser().getToken());
    params.put("event_id", Integer.toString(eventId));
    params.put("check_in_time_string", checkInTimeStr);
    params.put("cuid", Integer.toString(communicator.getPTDUser().getClientId()));
    params.put("truid", Integer.toString(communicator.getPTDUser().getTrainerId()));
    // The post runs off the UI thread; checkInTime has already changed locally whether or not the
    // post succeeds.
    new CalendarEntry.CheckInTask().execute(params);
  }

  //If it's a program then we launch the program companion.
  //If it's a form or an assessment then we tell the user it must be filled in via the web site.
  //If it's an attachment then we go to the appropriate place for that.
  public void viewCompanion() {
    PTDUser user = communicator.getPTDUser();
    // Type matching is exact and case-sensitive; any other type does nothing.
    if (type.equals("Program")) {
      Intent intent = new Intent(mContext, ShowProgram.class);
      // Stores the program selection on the shared user before the intent is handed over; the
      // intent itself carries no extras.
      user.setProgramId(scheduledId);
      user.setProgramNumber(progNum);
      user.setProgramTitle("");
      user.setEventId(eventId);
      communicator.viewCompanion(intent);
    } else if (type.equals("Assessment")) {
      alertMessage("Assessments must be completed on the main website", "Assessments");
    } else if (type.equals("Fill Form")) {
      alertMessage("Forms must be viewed on the main website", "Forms");
    } else if (type.equals("View Attachment")) {
      goAttachment();
    }
    if (type.equals("Update Progress")) {
      goUpdateProgress();
    }
  }

  private void goUpdateProgress() {
    String caledarTitle = getTitle();
    // Expects a title like "Update: Food Diary / Progress Photos": the text after the first colon,
    // up to any second colon, is split on "/" and trimmed to ["Food Diary", "Progress Photos"]. A
    // title with no colon throws ArrayIndexOutOfBoundsException here.
    String[] parts = caledarTitle.split(":");
    String partList = parts[1];
    String[] options = partList.split("/");
    for (int i = 0; i < options.length; i++) {
      options[i] = options[i].trim();
    }
    // A single option opens at once; two or more are offered in a list dialog whose click index
    // maps back into the same array.
    if (options.length == 1) {
      goUpdateThing(options[0]);
    } else {
      final List<String> cs = Arrays.asList(options);
      final CharSequence[] triggers = cs.toArray(new CharSequence[cs.size()]);
      AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
      builder.setTitle("Update");
      builder.setItems(triggers, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          goUpdateThing(triggers[which].toString());
        }
      });
      builder.show();
    }
  }

  public void goUpdateThing(String target) {
    // Labels must match exactly after trimming; an unknown label is ignored.
    if (target.equals("Food Diary")) {
      openFoodDiary();
    } else if (target.equals("Adherence Chart")) {
      openAdheranceChart();
    } else if (target.equals("Progress Photos")) {
      openProgressPhotos();
    } else if (target.equals("Results Tracking")) {
      openResultsTracking();
    }
  }

  public void openFoodDiary() {
    Intent intent = new Intent(mContext, FoodDiary.class);
    // The diary and adherence screens get dateSet "no"; the photo and results screens get no
    // extras.
    intent.putExtra("dateSet", "no");
    communicator.viewCompanion(intent);
  }

  public void openAdheranceChart() {
    Intent intent = new Intent(mContext, Adherence.class);
    intent.putExtra("dateSet", "no");
    communicator.viewCompanion(intent);
  }

  public void openProgressPhotos() {
    Intent intent = new Intent(mContext, ProgressPhotoSheet.class);
    communicator.viewCompanion(intent);
  }

  public void openResultsTracking() {
    Intent intent = new Intent(mContext, ResultsTrackingSheet.class);
    communicator.viewCompanion(intent);
  }

  private void goAttachment() {
    PTDUser user = communicator.getPTDUser();
    // attachmentType picks the viewer; types other than the four below do nothing.
    if (attachmentType.equals("pdf")) {
      String[] parts = FileHelper.splitPath(filePath);
      // The last path segment is looked up among the downloaded files in PTDVideos, which is
      // searched for PDFs too.
      String fileName = parts[parts.length - 1];

      String fileOrUrl = "url";
      String isItThere = "no";
      ArrayList<String> fileList = getVideoFileList();
      for (String s : fileList) {
        if (s.equals(fileName)) {
          isItThere = "yes";
        }
      }

      String thePath = filePath;
      // A local copy wins: its file URI replaces the remote path and fileOrUrl becomes "file";
      // otherwise the viewer gets the original path marked "url".
      if (isItThere.equals("yes")) {
        File root = mContext.getExternalFilesDir(null);
        File downloadFile = new File(root, File.separator + "PTDVideos/" + fileName);
        Uri theUri = Uri.fromFile(downloadFile);
        thePath = theUri.toString();
        fileOrUrl = "file";
      }

      Intent intent = new Intent(mContext, PDFViewer.class);
      intent.putExtra("title", title);
      intent.putExtra("path", thePath);
      intent.putExtra("fileOrUrl", fileOrUrl);
      intent.putExtra("backTo", "sched");

      mContext.startActivity(intent);

    } else if (attachmentType.equals("text")) {
      // Reads a per-client JSON array file, e.g. client 7 reads PTD_Text_Attachments_7.txt, and
      // shows the entry whose id equals scheduledId; the loop does not stop at a match, so each
      // matching entry launches a screen.
      String fileName = "PTD_Text_Attachments_" + Integer.toString(user.getClientId()) + ".txt";
      String attachmentsListHolder = fileHelper.readFromFile(fileName);
      try {
        JSONArray jsonArray = new JSONArray(attachmentsListHolder);
        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          TextAttachment attachment = new TextAttachment();
          attachment.setTitle(json.optString("title"));
          attachment.setContent(json.optString("content"));
          attachment.setAttachmentId(Integer.parseInt(json.optString("id")));
          if (attachment.getAttachmentId() == scheduledId) {
            Intent intent = new Intent(mContext, InstNut.class);
            intent.putExtra("title", attachment.getTitle());
            intent.putExtra("data", attachment.getContent());
            intent.putExtra("backTo", "sched");
            communicator.viewCompanion(intent);
          }
        }

      } catch (Exception e) {
        Toast
            .makeText(mContext, "There was a problem loading the text", Toast.LENGTH_SHORT)
            .show();
      }

    } else if (attachmentType.equals("video")) {
      String[] parts = FileHelper.splitPath(filePath);
      String fileName = parts[parts.length - 1];

      String isItThere = "no";
      ArrayList<String> fileList = getVideoFileList();
      for (String s : fileList) {
        if (s.equals(fileName)) {
          isItThere = "yes";
        }
      }

      // A local video is shared through the FileProvider whose authority is the package name plus
      // ".provider", with a read grant so the external player can open it; otherwise filePath is
      // opened as an mp4 URI.
      if (isItThere.equals("yes")) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        File root = mContext.getExternalFilesDir(null);

        File downloadFile = new File(root, File.separator + "PTDVideos/" + fileName);

        intent.setDataAndType(FileProvider
            .getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider",
                           downloadFile), "video/mp4");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(intent);
      } else {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(filePath), "video/mp4");
        mContext.startActivity(i);
      }
    } else if (attachmentType.equals("spreadsheet")) {

      // Same per-client lookup as text attachments, but the matching entry's url is opened by
      // whichever app handles it.
      String fileName =
          "PTD_Spreadsheet_Attachments_" + Integer.toString(user.getClientId()) + ".txt";
      String attachmentsListHolder = fileHelper.readFromFile(fileName);
      try {
        JSONArray jsonArray = new JSONArray(attachmentsListHolder);
        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject json = jsonArray.getJSONObject(i);
          Integer id = Integer.parseInt(json.optString("id"));
          if (id == scheduledId) {
            String urly = json.optString("url");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urly));
            mContext.startActivity(intent);
          }
        }

      } catch (Exception e) {
        Toast
            .makeText(mContext, "There was a problem loading the spreadsheet", Toast.LENGTH_SHORT)
            .show();
      }
    }
  }

  public ArrayList<String> getVideoFileList() {
    ArrayList<String> fileList = new ArrayList<>();
    File root = mContext.getExternalFilesDir(null);
    String dirString = root + File.separator + "PTDVideos";
    File directory = new File(dirString);
    // listFiles returns null when the directory is missing or unreadable, which leaves the list
    // empty.
    File[] files = directory.listFiles();
    if (files != null) {
      for (File file : files) {
        fileList.add(file.getName());
      }
    }
    return fileList;
  }

  private void alertMessage(String message, String title) {
    // The OK button's empty listener only lets the dialog dismiss.
    new AlertDialog.Builder(mContext).setTitle(title).setMessage(message)
        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
          }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
  }

  public void setCommunicator(Communicator com) {
    this.communicator = com;
  }

  private class CheckInTask extends AsyncTask<Map<String, String>, String, String> {

    @Override
    protected String doInBackground(Map<String, String>... paramMaps) {
      String result = "";

      // Only the first map is used; checkInToServer passes exactly one.
      Map<String, String> params = paramMaps[0];
      try {
        // Any failure here is reported as "noInternet", whatever its cause.
        result = fileHelper.postToServer(params);
      } catch (Exception e) {
        e.printStackTrace();
        result = "noInternet";
      }
      return result;
    }

    @Override
    protected void onPreExecute() {
      // onPreExecute and onPostExecute run on the UI thread, so progress shows before the post and
      // hides after it whatever the result.
      communicator.startProgress();
    }

    @Override
    protected void onProgressUpdate(final String... message) {
    }

    @Override
    protected void onPostExecute(String result) {
      for (Exception ex : exceptions) {
        Log.e("Exception", "File write failed: " + ex.toString());
      }
      communicator.stopProgress();
      if (result.equals("noInternet")) {
        Toast.makeText(mContext, "There was a problem with your intenet connection", Toast.LENGTH_LONG).show();
      }
    }
  }
}
