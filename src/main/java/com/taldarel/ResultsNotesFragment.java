/*
 * Runs the notes tab: it turns a JSON array of notes into Note objects and lists them as NoteView
 * rows, or shows a no-data message when there are none. ResultsMain pushes data through
 * updateFromMain, which can arrive before or after the view exists. The parsed list is kept in
 * notes either way, and onCreateView renders whatever is stored, so the two can come in either
 * order.
 */
package com.taldarel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldarel.support.TimeHelper;
import com.taldarel.views.NoteView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultsNotesFragment extends Fragment {

    ViewGroup notesHolder;
    ViewGroup noDataMessage;
    Context mContext;
    TimeHelper timeHelper = new TimeHelper();
    /**
     * Replaced as a whole on every update and kept in the order of the JSON array.
     */
    ArrayList<Note> notes = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so showNotes can build NoteView rows with the hosting activity as their context.
        mContext = this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.results_notes_layout,container, false);
        notesHolder = (ViewGroup) view.findViewById(R.id.notesHolder);
        noDataMessage = (ViewGroup) view.findViewById(R.id.noDataMessage);
        this.showNotes();
        return view;
    }

    public void updateFromMain(JSONArray notes){
        this.updateNotesFromJSON(notes);
        // getView is null before onCreateView has run, and rendering then would touch a null
        // notesHolder; the stored notes are shown once onCreateView runs.
        if (this.getView() != null){
            this.showNotes();
        }
    }

    private void updateNotesFromJSON(JSONArray notes){
        // The catch sits outside the loop, so an entry that fails to parse stops the loop and only
        // the notes before it are kept.
        this.notes.clear();
        try {
            for (int i = 0; i < notes.length(); i++) {
                JSONObject noteObj = notes.getJSONObject(i);
                String theDate = noteObj.optString("date_string");
                // date_string is parsed with scheduleDateStringToDate, converted to time since
                // 1970 and narrowed to int for storage.
                int time = (int) timeHelper.dateToTimeSince1970(timeHelper.scheduleDateStringToDate(theDate));
                String content  = noteObj.optString("note");
                Note note = new Note(time,content);
                this.notes.add(note);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Updateing notes Caught: " + e.toString());
        }
    }

    public void showNotes(){
        notesHolder.removeAllViews();
        if (this.notes.size() == 0){
            this.noDataMessage.setVisibility(View.VISIBLE);
        } else {
            this.noDataMessage.setVisibility(View.GONE);
            for (int i = 0; i < this.notes.size(); i++) {
                Note note = this.notes.get(i);
                NoteView nv = new NoteView(this.mContext);
                nv.setDate(note.getTimeAsString());
                nv.setContent(note.getContent());
                // The last row gets setNoBottom.
                if (i==this.notes.size()-1){
                    nv.setNoBottom();
                }
                notesHolder.addView(nv);
            }
        }
    }

    private class Note{
        TimeHelper timeHelper = new TimeHelper();
        int time;
        String content;
        public Note(int time, String content){
            this.setContent(content);
            this.setTime(time);
        }
        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getTime() {
            return time;
        }

        /**
         * Turns the stored int back into a Date and formats it as abbreviated weekday, day,
         * abbreviated month and two-digit year in the default locale.
         */
        public String getTimeAsString(){
            Date timeAsDate = timeHelper.timeSince1970ToDate(this.time);
            return new SimpleDateFormat("EEE d MMM yy").format(timeAsDate);
        }

        public void setTime(int time) {
            this.time = time;
        }
    }
}
