/*
 * Runs the app's home screen. On create it either sends the user to Authenticate or builds the
 * screen from SharedPreferences and private files, then, when a network is up, posts a form
 * request in AsyncTaskRunner. The JSON reply is handed to a fixed chain of handlers that refill
 * the program, client, coaching and attachments spinners and rewrite per-client prefs and files.
 * State shared across these steps is the Programs, clients, trainers and attachment lists, the
 * four sheet ids and hasSchedule, all keyed by the current client id. Downloading attachments
 * first refetches and saves the reply, then copies PDFs and videos into an external PTDVideos
 * folder for offline use.
 */
package com.taldarel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldarel.support.FileHelper;
import com.taldarel.support.Helper;
import com.taldarel.support.ScheduleNotificationAlarmSetter;
import com.taldarel.support.TextAttachment;
import com.taldarel.support.TimeHelper;
import com.taldarel.support.instantMessenger.ImChannel;
import com.taldarel.support.instantMessenger.ImHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity {
	/**
	 * Set to the activity itself as the first step of onCreate, since every helper built after it
	 * takes this context.
	 */
	Context mContext;
	/**
	 * Holds the user, client and trainer ids, the type and the token. The client id picks which
	 * per-client pref keys and file names every method reads and writes.
	 */
	PTDUser user;

	FileHelper fileHelper;
	CustomColors colors;
	TimeHelper timeHelper = new TimeHelper();
	ImHelper imHelper;

	/**
	 * Zero means the client has no such sheet. populateCoachingSpinner adds a menu entry only for
	 * ids above zero. The values are read from prefs at start and replaced when the server reply
	 * arrives.
	 */
	int foodDiaryId = 0;
	int adheranceChartId = 0;
	int resultsTrackingSheetId = 0;
	int progressPhotoSheetId = 0;
	
	/**
	 * Decides whether the schedule button is shown. It is read from prefs in checkSchedule and set
	 * again from the server reply.
	 */
	boolean hasSchedule;

	NDSpinner coachingSpinner;
	/**
	 * Each flag is set to false whenever its listener is attached. The first onItemSelected call
	 * only flips it to true, so the selection the spinner reports on its own after an adapter or
	 * listener is set is not taken as a user choice.
	 */
	boolean spinnerListenerSet = false;
	boolean coachingSpinnerListenerSet = false;
	boolean clientSpinnerListenerSet = false;
	boolean attachmentsSpinnerSet = false;


    ArrayList<ImChannel> imChannels = new ArrayList<ImChannel>();
	/**
	 * Last unread count put on the messenger badge by setNewMessagesNum.
	 */
	Integer newMessagesNum = 0;


    NDSpinner programSpinner;
	NDSpinner clientSpinner;
    NDSpinner attachmentsSpinner;


	/**
	 * Filled both from the saved program ids and from the server reply, and never cleared. A
	 * program is therefore looked up by title, and the last entry with a matching name wins.
	 */
	ArrayList<Program> Programs = new ArrayList<Program>();
	ArrayList<Client> clients = new ArrayList<Client>();
	ArrayList<Trainer> trainers = new ArrayList<Trainer>();

	/**
	 * exceptions collects failures from getPtdPrograms. exceptionsa collects failures from the
	 * attachment download task, which logs them when it finishes.
	 */
	List<Exception> exceptions = new ArrayList<Exception>();
	List<Exception> exceptionsa = new ArrayList<Exception>();


    ViewGroup progressRotator;
    ViewGroup coachingButton;
    ViewGroup programButton;
    ViewGroup scheduleButton;
    ViewGroup messengerButton;
    TextView messengerButtonBadge;


	private BroadcastReceiver receiver;


	/**
	 * All of the start-up work sits in one try block. Any exception is logged with the line number
	 * of its top stack frame and leaves the screen only partly set up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);
            
            mContext = this;
            user = new PTDUser(mContext);
            fileHelper = new FileHelper(mContext);
            colors = new CustomColors(mContext);
            imHelper = new ImHelper(mContext);
            
            // firstLaunch returns "first" when that pref was never written, and a client id of 0
            // means no client is chosen. Either case opens Authenticate and finishes this
            // activity, so Back does not return to an empty home screen.
            if(firstLaunch().equals("first") || user.getClientId() == 0){
                Intent newint = new Intent(this, Authenticate.class);
                startActivity(newint);
                finish();
            }else{
                setContentView(R.layout.activity_main);
                
                coachingSpinner = (NDSpinner)  findViewById(R.id.coaching_spinner);
                coachingButton = (ViewGroup) findViewById(R.id.coaching_spinner_button);
                
                programSpinner = (NDSpinner)  findViewById(R.id.prog_spinner);
                programButton = (ViewGroup) findViewById(R.id.program_spinner_button);
                
                clientSpinner = (NDSpinner)  findViewById(R.id.client_spinner);
                attachmentsSpinner = (NDSpinner)  findViewById(R.id.attachments_spinner);
                
                progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);
                
                scheduleButton = (ViewGroup) findViewById(R.id.schedule_button_holder);
                
                messengerButton = (ViewGroup) findViewById(R.id.messenger_button_holder);
                messengerButtonBadge = (TextView) findViewById(R.id.messenger_button_badge);
                
                // Shows the name cached under "username" plus the client id in the action bar
                // before the server answers.
                setUserName(user.getClientId());
                
                user.setEventId(0);
                
                setColors();
                
                // Re-arms the schedule notifications from whatever schedule is stored on each
                // launch. dealWithScheduleEntries does the same after new entries arrive.
                ScheduleNotificationAlarmSetter alarmSetter = new ScheduleNotificationAlarmSetter(mContext);
                alarmSetter.setAllAlarms();
                
                
                // Listens for local "unread_message_count" broadcasts. The receiver reads the
                // intent's "count" extra and updates the messenger badge.
                LocalBroadcastManager.getInstance(mContext).registerReceiver(updateMUnreadMessageCountReciever,
                      new IntentFilter("unread_message_count"));
                
                // This must run before checkSharedPrefsForFoodAdheranceIds, because getInt on a
                // key still stored as a String throws ClassCastException.
                ensureDiaryIdsAreInts();
                
                checkSharedPrefsForFoodAdheranceIds();
                
                // Builds the coaching menu from the ids just loaded. Attachments are not loaded
                // yet, so that entry only appears after setupDownloadedAttachments rebuilds the
                // menu.
                populateCoachingSpinner();
                
                checkSchedule();
                
                // Parses the saved reply from the last attachment download, so the attachment
                // lists and both spinners are filled even offline.
                setupDownloadedAttachments();
                
                // Program ids are stored as a pref array under "recordProgramsFor" plus the client
                // id. For client 42, loadArray reads "recordProgramsFor42_size" and then
                // "recordProgramsFor42_0" onwards.
                String[] downloadedProgs = loadArray("recordProgramsFor".concat(Integer.toString(user.getClientId())), MainActivity.this);
                
                if (downloadedProgs.length > 0){
                    addDownloadedProgsToSpinner(downloadedProgs);
                }
                
                // Listeners are attached after the adapters, and each one resets its own
                // first-call flag.
                spinnerListenAndLoad();
                
                coachingSpinnerListenAndLoad();
                
                populateClientSpinner();
                
                populateAttachmentsSpinner();
                
                invalidateOptionsMenu();
                
                // check online status
                if(haveNetworkConnection()){
                    // Without a network the screen keeps only what was loaded from prefs and files
                    // above.
                    Log.d("PTD", "Checking for client info");
                    new AsyncTaskRunner().execute();
                }else{
                    Toast.makeText(getBaseContext(), "Only programs you have downloaded to your device are available offline" , Toast.LENGTH_LONG).show();
                }
            }
		}catch(Exception e){
            Log.e("Exception", "e1: " +e.toString()+ " " + e.getStackTrace()[0].getLineNumber());
            
        }
	}


	/**
	 * Lets go of the unread count receiver registered in onCreate, so a finished home screen is
	 * not kept and updated.
	 */
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateMUnreadMessageCountReciever);
		super.onDestroy();
	}


	// MAIN MENU

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Extra items are added in code after inflating, with order values 1, 3 and 4, so that
		// they appear only when relevant.
		getMenuInflater().inflate(R.menu.activity_main_action, menu);
		
		
		// Only trainers and admins get the item that opens the client spinner.
		if(user.getType().equals("trainer") || user.getType().equals("admin")){
			
			MenuItem selectClient = menu.add(Menu.NONE, R.id.menu_select_client, 1, R.string.select_client);
			selectClient.setIcon(R.drawable.ic_action_group);
			selectClient.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			MenuItem selectClientItem = menu.findItem(R.id.menu_select_client);
			colors.menuItemColor(selectClientItem);
		}
		
		
		// The download entry appears only when a PDF, video or text attachment is loaded.
		// Spreadsheets do not count here, and the download task only fetches PDFs and videos. The
		// menu is rebuilt through invalidateOptionsMenu after each server reply.
		if(!Pdfs.isEmpty() || !Videos.isEmpty() || !Texts.isEmpty()){
			MenuItem downloadA = menu.add(Menu.NONE, R.id.download_attachments, 3, R.string.download_attachments);
			downloadA.setIcon(R.drawable.ic_action_attachment);
			downloadA.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			MenuItem downloadAItem = menu.findItem(R.id.download_attachments);
			colors.menuItemColor(downloadAItem);
		}
		
		MenuItem settings = menu.add(Menu.NONE, R.id.menu_settings, 4, R.string.settings);
			settings.setIcon(R.drawable.ic_action_attachment);
			settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			MenuItem settingsItem = menu.findItem(R.id.menu_settings);
			colors.menuItemColor(settingsItem);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.action_logout:
	            // resetAndReauth returns the intent to go to next. This activity finishes so that
	            // Back cannot return to the signed-out screen.
	            Intent done = user.resetAndReauth();
	        	startActivity(done);
	        	finish();
	            return true;
	        case R.id.menu_select_client:
	        	workClientSpinner();
	        	return true;
	        case R.id.menu_settings:
	        	goSettings();
	        	return true;
	        // Manual refresh that runs the same server round trip as launch.
	        case R.id.check_progd:
                if(haveNetworkConnection()){
                	new AsyncTaskRunner().execute();
                }else{
                    Toast.makeText(getBaseContext(), "Only programs you have downloaded to your device are available offline" , Toast.LENGTH_LONG).show();
                }
		    	return true;
		    case R.id.download_attachments:
		    	// Connectivity is checked again when Ok is pressed, not when the dialog opens.
		    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setTitle("Confirm download");
				alert.setMessage("Click ok to save your attachments to your device. You can then use them even when you are not connected to the internet.");

				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int btnId) {
			        	if(haveNetworkConnection()){
				        	downloadAttachments();
			        	}else{
			        		Toast.makeText(getBaseContext(), "You need an internet connection to download attachments" , Toast.LENGTH_LONG).show();
			        	}
			        }
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				alert.show();
		    	return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
	
	
	public void goMessages(){
        Intent intent = new Intent(this, InstantMessengerMain.class);
        startActivity(intent);
    }  
	
	
	public void goSettings(){
		Intent intent = new Intent(this, Settings.class);
		startActivity(intent);  	
    }  


	/**
	 * Applies the CustomColors theme to the action bar, the overflow button, the four button
	 * icons, the background and the progress rotator. saveColors calls it again after new colors
	 * arrive.
	 */
	public void setColors(){
		ActionBar ab = getSupportActionBar();
		colors.updateActionBar(ab);
        
		colors.setOverflowButtonColor(this);
        
        ImageView programButtonIV = (ImageView)  findViewById(R.id.program_button_icon_iv);
        ImageView coachingButtonIV = (ImageView)  findViewById(R.id.coaching_button_icon_iv);
        ImageView scheduleButtonIV = (ImageView)  findViewById(R.id.schedule_button_icon_iv);
        ImageView messengerButtonIV = (ImageView)  findViewById(R.id.messenger_button_icon_iv);
        
		colors.updateButtonImage(programButtonIV);
		colors.updateButtonImage(coachingButtonIV);
		colors.updateButtonImage(scheduleButtonIV);
		colors.updateButtonImage(messengerButtonIV);
        
		ViewGroup mainBackground = (ViewGroup)  findViewById(R.id.main_main);
		colors.updateBackgroundImage(mainBackground);
		
		colors.updateProgressRotator(progressRotator);
	}


	/**
	 * Titles are cached per program under "p" plus the id plus "title". "Name not found" is
	 * returned when none was stored.
	 */
	public String getProgTitle(String id){
		SharedPreferences prefs = getSharedPreferences("com.taldarel",mContext.MODE_PRIVATE);
		String title = prefs.getString("p"+id+"title", "Name not found");

		return title;
	}


	/**
	 * Fills the client spinner from client ids whose attachments were fully downloaded, as
	 * recorded by saveClientNameId. The listener is attached even when that list is empty.
	 */
	public void populateClientSpinner(){
		String[] clients = loadArray("downloadedClients", MainActivity.this);
		if(clients.length>0){
			addDownloadedClientsToSpinner(clients);
			for(String tid : clients){
				if(tid.equals(Integer.toString(user.getUserId()))){
				}
			}
		}
		clientSpinnerListenAndLoad();
	}


	/**
	 * Each stored id is resolved to a cached name and also added to clients, so the listener can
	 * map a chosen name back to an id. A non-numeric id makes parseInt throw, which skips the
	 * remaining ids and the adapter.
	 */
	public void addDownloadedClientsToSpinner(String[] downloadedClients){
		try{
			spinnerListenerSet = false;
			List<String> list = new ArrayList<String>();
			
			for(String cid : downloadedClients){
				String cname = getClientName(cid);

				list.add(cname);
				
				Client cliens = new Client();
				cliens.setName(cname);
				cliens.setId(Integer.parseInt(cid));
				clients.add(cliens);
			}
			if(list.size()>0){
				NDSpinner clientSpinner = (NDSpinner)  findViewById(R.id.client_spinner);
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, list);
				
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				clientSpinner.setAdapter(dataAdapter);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	public void workClientSpinner(){
		clientSpinner.performClick();
	}
	
	/**
	 * A chosen name is mapped to an id by scanning clients, and the last match wins. If nothing
	 * matches, tid stays at the current client id.
	 */
	public void clientSpinnerListenAndLoad(){
		clientSpinnerListenerSet = false;
		clientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
				if (clientSpinnerListenerSet){
					int tid = user.getClientId();
					if(clientSpinner.getAdapter().getCount() > 0){
						String clientSelected = clientSpinner.getSelectedItem().toString();
						for(Client cliens : clients){
							if(cliens.getName().equals(clientSelected)){
								tid = cliens.getId();
							}
						}
						// A client, or a trainer who picks someone other than themself, views that
						// person: the client id becomes tid and the trainer id becomes the user's
						// own id. For example, trainer user 7 picking client 12 gives client 12
						// and trainer 7, and the screen restarts through getIntent.
						if(user.getType().equals("client") || tid != user.getUserId()){
							user.setClientId(tid);
							user.setTrainerId(user.getUserId());
							Intent goTo = getIntent();
							startActivity(goTo);
							finish();
						}else{
							// Picking one's own "My training" entry means viewing one's own
							// program under one of one's own trainers. With several trainers a
							// dialog asks which one, with one the only trainer's id is used, and with
							// none loaded (offline) nothing happens.
							if(trainers.size() > 1){
								trainerChooseTrainer();
							}else if(trainers.size() == 1){
								user.setTrainerId(trainers.get(0).getId());
								user.setClientId(user.getUserId());
								
								Intent goTo = new Intent(getBaseContext(), MainActivity.class);
								startActivity(goTo);
								finish();
							}
						}
					}else{
						Toast.makeText(getBaseContext(), "You don't have any clients", Toast.LENGTH_LONG).show();
					}
				}else{
					clientSpinnerListenerSet = true;
				}
			}
			public void onNothingSelected(AdapterView<?> parent){
			}
		});
	}
    
    
    /**
     * Flattens the four attachment lists into attachmentSpinnerItems in a fixed order: PDFs,
     * videos, spreadsheets, then texts. Each item keeps its index within its own list. With 2 PDFs
     * and 1 video, the video sits at spinner position 2 with posInTypeArray 0.
     */
    public void populateAttachmentsSpinner(){
        attachmentSpinnerItems.clear();
        
        int count = 0;
        for(attachment att : Pdfs){
            attachmentSpinnerItem asi = new attachmentSpinnerItem();
            asi.setType("pdf");
            asi.setTitle(att.getTitle());
            asi.setPosInTypeArray(count);
            attachmentSpinnerItems.add(asi);
            count++;
        }
        
        count = 0;
        for(attachment att : Videos){
            attachmentSpinnerItem asi = new attachmentSpinnerItem();
            asi.setType("video");
            asi.setTitle(att.getTitle());
            asi.setPosInTypeArray(count);
            attachmentSpinnerItems.add(asi);
            count++;
        }
        
        count = 0;
        for(attachment att : Spreadsheets){
            attachmentSpinnerItem asi = new attachmentSpinnerItem();
            asi.setType("spreadsheet");
            asi.setTitle(att.getTitle());
            asi.setPosInTypeArray(count);
            attachmentSpinnerItems.add(asi);
            count++;
        }
        
        count = 0;
        for(TextAttachment att : Texts){
            attachmentSpinnerItem asi = new attachmentSpinnerItem();
            asi.setType("text");
            asi.setTitle(att.getTitle());
            asi.setPosInTypeArray(count);
            attachmentSpinnerItems.add(asi);
            count++;
        }
        
        attachmentsSpinnerSet = false;
        
        ArrayList<String> list = new ArrayList<String>();
        for(attachmentSpinnerItem attD : attachmentSpinnerItems){
            list.add(attD.getTitle());
        }

        // An empty list still replaces an earlier adapter, so no row outlives its item. With no
        // adapter yet, an empty list leaves the spinner without one.
        if(list.size()>0 || attachmentsSpinner.getAdapter() != null){
            AttachmentsAdapter dataAdapter = new AttachmentsAdapter(mContext, R.layout.attachments_spinner_item_layout, list);
            
            attachmentsSpinner.setAdapter(dataAdapter);
            
        }
        attachmentsSpinnerListenAndLoad();
    }
    
    
    
    /**
     * The adapter holds only titles, but each row reads its title and icon from
     * attachmentSpinnerItems by position. That list and the adapter's list must therefore be built
     * in the same order, as populateAttachmentsSpinner does.
     */
    public class AttachmentsAdapter extends ArrayAdapter<String>{
    	// invoke the suitable constructor of the ArrayAdapter class
	    public AttachmentsAdapter(Context context, int textViewResourceId, ArrayList<String> arr) {
	        super(context, textViewResourceId, arr);
	    }

	    // use the same custom row for the dropdown view as for the spinner view
	    @Override
	    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
	        return getCustomView(position, cnvtView, prnt);
	    }

	    @Override
	    public View getView(int pos, View cnvtView, ViewGroup prnt) {
	        return getCustomView(pos, cnvtView, prnt);
	    }


	    // inflate the row layout, set the title and an icon matching the attachment type
	    public View getCustomView(int pos, View cnvtView, ViewGroup prnt) {
	        // A new row is inflated on every call, and convertView is not reused.
	        LayoutInflater inflater = getLayoutInflater();
	        View mySpinner = inflater.inflate(R.layout.attachments_spinner_item_layout, prnt, false);
	        
	        TextView main_text = (TextView) mySpinner .findViewById(R.id.title);
	        main_text.setText(attachmentSpinnerItems.get(pos).getTitle());

	        ImageView left_icon = (ImageView) mySpinner .findViewById(R.id.attachmentsSpinnerImage);
	        
	        String type = attachmentSpinnerItems.get(pos).getType();
	        
	        if(type == "pdf"){
                	left_icon.setImageResource(R.drawable.pdf_icon);
	        }else if(type == "video"){
                	left_icon.setImageResource(R.drawable.video_icon);
	        }else if(type == "spreadsheet"){
                	left_icon.setImageResource(R.drawable.spreadsheet_icon);
	        }else if(type == "text"){
                	left_icon.setImageResource(R.drawable.text_icon);
	        }
	        
	        return mySpinner;
	    }
    }
    
    
    
    public void workAttachmentsSpinner(){
        attachmentsSpinner.performClick();
    }
    
    
    /**
     * The position reported by the spinner indexes attachmentSpinnerItems directly, and
     * posInTypeArray then picks the entry inside the list for that type.
     */
    public void attachmentsSpinnerListenAndLoad(){
        attachmentsSpinnerSet = false;
        attachmentsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                if (attachmentsSpinnerSet){
                    if(attachmentsSpinner.getAdapter().getCount() > 0){
                    
                        attachmentSpinnerItem asi = attachmentSpinnerItems.get(position);
        
                        if (asi.getType().equals("pdf")){
                            // Downloaded PDFs are stored in the same PTDVideos folder as videos. A
                            // matching file name there is passed to PDFViewer as a file URI,
                            // otherwise the remote URL is passed, and "fileOrUrl" tells it which.
                            int place = asi.getPosInTypeArray();
                            String fileName = Pdfs.get(place).getFileName();
                            
                            ArrayList<String> videoFileList = getVideoFileList();
                            String onDisk = "no";
                            
                            for(String vf : videoFileList){
                                if(vf.equals(fileName)){
                                    onDisk = "yes";
                                }
                            }
                            String title = Pdfs.get(place).getTitle();
                            String src = "";
                            String dataType = "";
                            if(onDisk.equals("yes")){
                                File dir = mContext.getExternalFilesDir(null);
                                src = Uri.fromFile(new File(dir, File.separator + "PTDVideos/" + fileName)).toString();
                                dataType = "file";
                            }else{
                                src = Pdfs.get(place).getUrl();
                                dataType = "url";
                            }
                            
                            Intent pdfIntent = new Intent(getBaseContext(), PDFViewer.class);
                            pdfIntent.putExtra("title", title);
                            pdfIntent.putExtra("path", src);
                            pdfIntent.putExtra("fileOrUrl", dataType);
                            pdfIntent.putExtra("backTo", "home");
                        
                            startActivity(pdfIntent);
                            
                        }else if(asi.getType().equals("text")){
                            int place = asi.getPosInTypeArray();
                            String content = Texts.get(place).getContent();
                            String title = Texts.get(place).getTitle();
                            
                            Intent textIntent = new Intent(getBaseContext(), InstNut.class);
                            textIntent.putExtra("title", title);
                            textIntent.putExtra("data", content);
                            textIntent.putExtra("backTo", "home");
                            
                            startActivity(textIntent);
                            
                        }else if(asi.getType().equals("video")){
                            int place = asi.getPosInTypeArray();
                            String fileName = Videos.get(place).getFileName();
                            
                            ArrayList<String> videoFileList = getVideoFileList();
                            String onDisk = "no";
                            
                            for(String vf : videoFileList){
                                if(vf.equals(fileName)){
                                    onDisk = "yes";
                                }
                            }
                            
                            if(onDisk.equals("yes")){
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                File dir = mContext.getExternalFilesDir(null);
                                intent.setDataAndType(Uri.fromFile(new File(dir, File.separator + "PTDVideos/" + fileName)), "video/mp4");
                                startActivity(intent); 
                            }else{
                                String src = Videos.get(place).getUrl();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(src), "video/mp4");
                                startActivity(intent); 
                            }
                        
                        }else if(asi.getType().equals("spreadsheet")){ 
                            int place = asi.getPosInTypeArray();
                            
                            String src = Spreadsheets.get(place).getUrl();
                            
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(src));
                            startActivity(intent);
                        }
                    }else{
                        Toast.makeText(getBaseContext(), "You don't have any clients", Toast.LENGTH_LONG).show();
                    }
                }else{
                    attachmentsSpinnerSet = true;
                }
            }
            public void onNothingSelected(AdapterView<?> parent){
            }
        });
    }


	/**
	 * The dialog lists names in the order of trainers, so the tapped index maps straight back to
	 * the same Trainer. Choosing one sets the client id to the user's own id, then starts a fresh
	 * MainActivity and finishes this one.
	 */
	private void trainerChooseTrainer(){
		try{
			ArrayList<String> trNames = new ArrayList<String>();
			for(Trainer trainer : trainers){
				trNames.add(trainer.getName());
			}
			final ArrayList<Trainer> trainersFinal = trainers;
			CharSequence[] trainerItems = trNames.toArray(new CharSequence[trNames.size()]);
			android.support.v7.app.AlertDialog.Builder trainerChooser = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
			trainerChooser.setTitle("Select Trainer");
			trainerChooser.setItems(trainerItems, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					user.setTrainerId(trainersFinal.get(item).getId());
					user.setClientId(user.getUserId());
					
					Intent goTo = new Intent(getBaseContext(), MainActivity.class);
					startActivity(goTo);
					MainActivity.this.finish();
				}
			});
			trainerChooser.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Names are cached under "username" plus the client id. An empty string is returned when none
	 * is stored.
	 */
	public String getClientName(String id){
		SharedPreferences prefs = getSharedPreferences("com.taldarel",mContext.MODE_PRIVATE);
		String name = prefs.getString("username"+id, "");

		return name;
	}


 	/**
 	 * A name and id pair. The client spinner shows only names, so the name is the lookup key back
 	 * to the id.
 	 */
 	public class Client {
		private String clientName;
		private int clientId;

		public String getName() {
			return clientName;
		}
		public void setName(String s) {
			clientName = s;
		}
		public int getId() {
			return clientId;
		}
		public void setId(int i) {
			clientId = i;
		}
	}


	/**
	 * Reads "trainers_clients" and "trainers_trainers" from the reply. When the user has any
	 * trainer, a "My training" entry with the user's own id goes first, so the same spinner can
	 * switch back to their own program. Entries are appended to clients without clearing them,
	 * while trainers is refilled from each reply.
	 */
	public void addItemsOnClientSpinner(String objec) {
		clientSpinnerListenerSet = false;
		try {
			JSONObject jObject  = new JSONObject(objec);

			JSONArray clientsArray = new JSONArray(jObject.optString("trainers_clients"));
			JSONArray trainersArray = new JSONArray(jObject.optString("trainers_trainers"));
			
			List<String> list = new ArrayList<String>();
			
			if(trainersArray.length() > 0){
				Client cliens = new Client();
				cliens.setName(getResources().getString(R.string.my_training));
				cliens.setId(user.getUserId());
				clients.add(cliens);
				list.add(getResources().getString(R.string.my_training));
			}
			
			for (int i = 0; i < clientsArray.length(); i++) {
				JSONObject c = clientsArray.getJSONObject(i);

				Client cliens = new Client();
				cliens.setName(c.optString("name"));
				cliens.setId(Integer.parseInt(c.optString("id")));
				clients.add(cliens);
				list.add(c.optString("name"));
			}
			trainers.clear();
			for (int i = 0; i < trainersArray.length(); i++) {
				JSONObject c = trainersArray.getJSONObject(i);

				Trainer trainer = new Trainer();
				trainer.setName(c.optString("name"));
				trainer.setId(Integer.parseInt(c.optString("id")));
				trainers.add(trainer);
			}
		
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, list);

			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
			clientSpinner.setAdapter(dataAdapter);
		}catch (Exception e){
			Log.e("Exception", e.toString());
		}
	}
    
    
    /**
     * getDownloadData returns "nofile" when no download was ever saved, and then nothing is
     * parsed. A read failure returns "prob", whose JSON parse fails inside updateAttachments and
     * is logged there.
     */
    public void setupDownloadedAttachments(){
    	String data = getDownloadData();
    	if(!data.equals("nofile")){
    		updateAttachments(data);
    	}
    }
    
    
    /**
     * Returns "first" until a "firstLaunch" pref exists. It returns null only if reading prefs
     * threw.
     */
    private String firstLaunch(){
        String state = null;
        try{                
            SharedPreferences prefs = getSharedPreferences("com.taldarel",mContext.MODE_PRIVATE);
            state = prefs.getString("firstLaunch", "first");
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return state;
    }



	/**
	 * Titles come from the per-program title cache. A Program is also recorded so chooseProgram
	 * can turn the chosen title back into its id.
	 */
	public void addDownloadedProgsToSpinner(String[] programs){
		try{
			List<String> list = new ArrayList<String>();
			for(String prog : programs){
				String progTitle = getProgTitle(prog);

				list.add(progTitle);
				Program prgram = new Program();
				prgram.setName(progTitle);
				prgram.setId(prog);

				Programs.add(prgram);
			}
			if(list.size()>0){
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, list);

				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
				programSpinner.setAdapter(dataAdapter);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * The labels added here are matched word for word in chooseCoaching, so both places must use
	 * the same text. With nothing to offer, the coaching button is hidden rather than shown with
	 * an empty spinner.
	 */
	public void populateCoachingSpinner(){
		try{
			coachingSpinnerListenerSet = false;
			List<String> items = new ArrayList<String>();
			if(foodDiaryId > 0){
				items.add("Food Diary");
			}
			if(adheranceChartId > 0){
				items.add("Adherence Chart");
			}
            if(!Pdfs.isEmpty() || !Videos.isEmpty() || !Texts.isEmpty() || !Spreadsheets.isEmpty()){
                items.add("Attachments");
            }
			if(progressPhotoSheetId > 0){
				items.add("Progress Photos");
			}
			if(resultsTrackingSheetId > 0){
				items.add("Results Tracking");
			}
			
			if(items.size() > 0){
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, items);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
				coachingSpinner.setAdapter(dataAdapter);
				coachingButton.setVisibility(View.VISIBLE);
			}else{
				coachingButton.setVisibility(View.GONE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Reads the "programs" array, whose entries give a "title" and a "program_id". Each one is
	 * appended to Programs and shown by title.
	 */
	public void addItemsOnSpinner(String objec) {
		spinnerListenerSet = false;
		try {
			JSONObject jObject  = new JSONObject(objec);
			JSONArray jArray = new JSONArray(jObject.optString("programs"));
			List<String> list = new ArrayList<String>();

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject c = jArray.getJSONObject(i);

				Program prgram = new Program();
				prgram.setName(c.optString("title"));
				prgram.setId(c.optString("program_id"));
				Programs.add(prgram);
				list.add(c.optString("title"));
			}
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, list);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
			programSpinner.setAdapter(dataAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * The id is kept as a String as received, and chooseProgram parses it when a title is picked.
	 */
	public class Program {
		private String progName;
		private String progId;

		public String getName() {
			return progName;
		}
		public void setName(String s) {
			progName = s;
		}
		public String getId() {
			return progId;
		}
		public void setId(String s) {
			progId = s;
		}
	}
	
	/**
	 * The View parameter lets the layout's onClick attribute call this method. It opens the
	 * program spinner only when at least one program is known.
	 */
	public void workSpinner(View v){
		if(Programs.size() > 0){
			programSpinner.performClick();
		}else{
			Toast.makeText(getBaseContext(), "You don't have any programs yet", Toast.LENGTH_LONG).show();
		}
	}


	public void spinnerListenAndLoad(){
		spinnerListenerSet = false;
		programSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
				if (spinnerListenerSet){
					chooseProgram();
				}else{
					spinnerListenerSet = true;
				}
			}
			public void onNothingSelected(AdapterView<?> parent){
			}
		});
	}
	
	
	public void workCoachingSpinner(View v){
		coachingSpinner.performClick();
	}


	public void coachingSpinnerListenAndLoad(){
		   Log.i("PTD", " 9 set spin");

		coachingSpinnerListenerSet = false;
		coachingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
				if (coachingSpinnerListenerSet){
					chooseCoaching();
				}else{
					coachingSpinnerListenerSet = true;
				}
			}
			public void onNothingSelected(AdapterView<?> parent){
			}
		});
	}


	/**
	 * Finds the chosen title's id in Programs, then stores the id, program number 1 and title in
	 * user for ShowProgram to read once it starts.
	 */
	public void chooseProgram(){
	
		
		if(programSpinner.getAdapter().getCount() > 0){
			String programSelected = programSpinner.getSelectedItem().toString();
			String uitem = null;

			for(Program uprograms : Programs){
				if(uprograms.getName().equals(programSelected)){
					uitem = uprograms.getId();
				}
			}
			Intent intent = new Intent(this, ShowProgram.class);

			user.setProgramId(Integer.parseInt(uitem));
			user.setProgramNumber(1);
			user.setProgramTitle(programSelected);
			
			startActivity(intent); 			
		}else{
			Toast.makeText(getBaseContext(), "You don't have any programs", Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Compares the chosen label with the texts added in populateCoachingSpinner. "Attachments"
	 * opens the second, attachments spinner instead of a new screen.
	 */
	public void chooseCoaching(){
		if(coachingSpinner.getAdapter().getCount() > 0){
			String coachingSelected = coachingSpinner.getSelectedItem().toString();

			if(coachingSelected.equals("Food Diary")){
      		    openFoodDiary();
			}
			if(coachingSelected.equals("Adherence Chart")){
				openAdheranceChart();
			}
            if(coachingSelected.equals("Attachments")){
				workAttachmentsSpinner();
			}
			if(coachingSelected.equals("Progress Photos")){
				openProgressPhotos();
			}
			if(coachingSelected.equals("Results Tracking")){
				openResultsTracking();
			}
		}else{
			Log.d("PTD", "10 No coaching for spinner item press");
		}
	}


    /**
     * Both parameters go unread. Every value is taken from user at call time, and it runs on a
     * background thread from either AsyncTask.
     */
    public String getPtdPrograms(int userId, int clientId) {
        String response;
        try {
            Map<String, Object> urlParams = new LinkedHashMap<String, Object>();
            
            urlParams.put("rtype", "checkClientContent");
            urlParams.put("token", user.getToken());
            urlParams.put("uid", Integer.toString(user.getUserId()));
            urlParams.put("cuid", Integer.toString(user.getClientId()));
            urlParams.put("truid", Integer.toString(user.getTrainerId()));
            
            urlParams.put("bundle_id", getApplicationContext().getPackageName());
            
            urlParams.put("app_of_trainer_id", Integer.toString(BuildConfig.CUSTTRAINERAPPID));
            
            urlParams.put("dev", "dev");
            
            StringBuilder postData = new StringBuilder();
            // Each key and value is URL-encoded as UTF-8 and the pairs are joined with '&', giving
            // a body like rtype=checkClientContent&token=...&uid=7.
            for (Map.Entry<String, Object> param : urlParams.entrySet()) {
                if (postData.length() != 0) postData.append('&');
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            byte[] postDataBytes = postData.toString().getBytes("UTF-8");

            HttpURLConnection conn = (HttpURLConnection)
                    new URL(Constants.serverUrl)
                            .openConnection();
            
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Content-Length is the byte length of the encoded body, not its character count.
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(postDataBytes);
            os.close();

            InputStream is = conn.getInputStream();
            response = convertStreamToString(is);
            // Disconnecting also releases the stream when convertStreamToString failed to read it.
            conn.disconnect();
        }catch(Exception e){
            e.printStackTrace();
            exceptions.add(e);
            // Any failure, from connecting to reading, becomes the "noInternet" marker that both
            // callers test for.
            response = "noInternet";
        }
        return response;
    }
	

	/**
	 * A non-empty "errors" array in the reply is treated as a bad login: the stored user is reset
	 * and Authenticate opens. finish() does not stop the other handlers in onPostExecute, which
	 * still run afterwards.
	 */
	public void checkForProblems(String objec){
		try {
			JSONObject jObject  = new JSONObject(objec);

			JSONArray jArrayy = new JSONArray(jObject.optString("errors"));

			if(jArrayy.length()>0){
				Log.d("PTD", "12 Error contacting server" + objec);
				Toast.makeText(getBaseContext(), "Unauthorized Login" , Toast.LENGTH_LONG).show();
				
				Intent done = user.resetAndReauth();
				startActivity(done);
				finish();
			}
		} catch (Exception e) {
		   Log.e("Exception", "12: " + e.toString());
		}
	}
    
    
    public void goSchedule(View v){
        Intent intent = new Intent(this, ScheduleActivity.class);
		
		startActivity(intent);  	
    }
    
    public void goMessenger(View v){
       Intent intent = new Intent(this, InstantMessengerMain.class);
        
        startActivity(intent);     
    }


	public void dealWithScheduleEntries(String objec){
		try {
			JSONObject jObject  = new JSONObject(objec);
			// "has_calendar_entries" arrives as a numeric string that Helper.intToBoolean turns
			// into the flag. A missing key gives an empty string, which parseInt rejects before
			// any schedule work.
			hasSchedule = Helper.intToBoolean(Integer.parseInt(jObject.optString("has_calendar_entries")));

			// if they do then get entries
			String schedule = jObject.optString("calendar_entries");

			// Only a true flag is written to prefs, along with the raw "calendar_entries" string
			// saved as the client's schedule file. A false flag hides the button for now but
			// leaves any stored true value.
			if(hasSchedule){
				// save boolean to prefs
				SharedPreferences prefs = getSharedPreferences("com.taldarel",mContext.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();

				editor.putBoolean("HasSchedule_"+Integer.toString(user.getClientId()), hasSchedule);
				editor.apply();

				// if they do then write file with schedule string
				String filename = "PTD_Schedule_"+Integer.toString(user.getClientId())+".txt";
				fileHelper.writeToFile(schedule,filename);
			}

			showHideideScheduleButton();

            
            // Re-arms the notification alarms once the schedule file may have changed.
            ScheduleNotificationAlarmSetter alarmSetter = new ScheduleNotificationAlarmSetter(mContext);
            alarmSetter.setAllAlarms();
            
		}catch(Exception e){
			Log.e("Exception", "e3: " + e.toString());
		}
	}



	public void showHideideScheduleButton(){
        if(hasSchedule){
			scheduleButton.setVisibility(View.VISIBLE);
		}else{
			scheduleButton.setVisibility(View.GONE);
		}
	}


	/**
	 * Saves the raw "overrides" string in a per-client file. optString gives an empty string when
	 * the key is missing, and that empty string is written.
	 */
	public void dealWithOverrides(String objec){
		try {
			JSONObject jObject  = new JSONObject(objec);

			String overrideData = jObject.optString("overrides");

			String filename = "PTD_OverrideData_"+Integer.toString(user.getClientId())+".txt";
			fileHelper.writeToFile(overrideData,filename);
		}catch(Exception e){
			Log.e("Exception", "e3: " + e.toString());
		}
	}
	
	
	/**
	 * All four ids are parsed before anything is saved. A missing id key gives an empty string
	 * that parseInt rejects, and getString throws on a missing data key. Either way nothing below
	 * runs, including populateCoachingSpinner.
	 */
	public void dealWithFoodDiaryAdheranceChartData(String objec){
		try {
			JSONObject jObject  = new JSONObject(objec);

			foodDiaryId = Integer.parseInt(jObject.optString("food_diary_id"));
			adheranceChartId = Integer.parseInt(jObject.optString("adherance_chart_id"));
			progressPhotoSheetId = Integer.parseInt(jObject.optString("progress_photo_sheet_id"));
			resultsTrackingSheetId = Integer.parseInt(jObject.optString("results_sheet_id"));

			String fooddiaryData = jObject.optString("food_diary_data");
			String adheranceData = jObject.getString("adherance_chart_data");
			String progressPhotoData = jObject.getString("progress_photo_sheet_data");

			// if they do then save what their ids are
			if(foodDiaryId > 0){
				// Each id above zero is saved per client so the next offline launch restores it.
				// The sheet data is written to a file named after the sheet id, not the client id.
				SharedPreferences prefs = getSharedPreferences("com.taldarel",mContext.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();

				editor.putInt("FDIdForUser"+Integer.toString(user.getClientId()), foodDiaryId);
				editor.apply();

				String filename = "PTD_food_diary_"+Integer.toString(foodDiaryId)+".txt";
				fileHelper.writeToFile(fooddiaryData,filename);
			}
			if(adheranceChartId > 0){
				SharedPreferences prefs = getSharedPreferences("com.taldarel",mContext.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();

				editor.putInt("ACIdForUser"+Integer.toString(user.getClientId()), adheranceChartId);
				editor.apply();

				String filename = "PTD_adherance_chart_"+adheranceChartId+".txt";
				fileHelper.writeToFile(adheranceData,filename);
			}
			
			if(progressPhotoSheetId > 0){
				SharedPreferences prefs = getSharedPreferences("com.taldarel",mContext.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();

				editor.putInt("PPIdForUser"+Integer.toString(user.getClientId()), progressPhotoSheetId);
				editor.apply();

				String filename = "PTD_progress_photo_sheet_"+progressPhotoSheetId+".txt";
				fileHelper.writeToFile(progressPhotoData,filename);
			}
			
			// Only the id is kept for results tracking, as no data for it is read from the reply.
			if(resultsTrackingSheetId > 0){
				SharedPreferences prefs = getSharedPreferences("com.taldarel",mContext.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();

				editor.putInt("RTIdForUser"+Integer.toString(user.getClientId()), resultsTrackingSheetId);
				editor.apply();
			}
			
			populateCoachingSpinner();
		}catch(Exception e){
			Log.e("Exception", "e3: " + e.toString());
		}
	}


	/**
	 * Missing keys default to 0, which hides the matching coaching entries.
	 */
	public void checkSharedPrefsForFoodAdheranceIds(){
		SharedPreferences prefs = getSharedPreferences("com.taldarel",mContext.MODE_PRIVATE);
						
		foodDiaryId = prefs.getInt("FDIdForUser"+Integer.toString(user.getClientId()), 0);
		adheranceChartId = prefs.getInt("ACIdForUser"+Integer.toString(user.getClientId()), 0);
		progressPhotoSheetId = prefs.getInt("PPIdForUser"+Integer.toString(user.getClientId()), 0);
		resultsTrackingSheetId = prefs.getInt("RTIdForUser"+Integer.toString(user.getClientId()), 0);
	}


	public void checkSchedule(){
		SharedPreferences prefs = getSharedPreferences("com.taldarel",mContext.MODE_PRIVATE);
		hasSchedule = prefs.getBoolean("HasSchedule_"+Integer.toString(user.getClientId()), false);

		showHideideScheduleButton();
	}


	// older versions stored these ids as strings; convert them to ints
	public void ensureDiaryIdsAreInts(){
		// getInt throws ClassCastException when the key holds a String. In that case the String is
		// parsed and written back as an int under the same key. Only the food diary and adherence
		// chart keys are checked.
		SharedPreferences prefs = getSharedPreferences("com.taldarel",mContext.MODE_PRIVATE);

		try{
			prefs.getInt("FDIdForUser"+Integer.toString(user.getClientId()), 0);
		} catch(ClassCastException e) {
			Integer foodDiaryId= Integer.parseInt(prefs.getString("FDIdForUser"+Integer.toString(user.getClientId()),null));
			if(foodDiaryId != null){
				prefs.edit().putInt("FDIdForUser"+Integer.toString(user.getClientId()), foodDiaryId).apply();
			}
		}
		try{
			prefs.getInt("ACIdForUser"+Integer.toString(user.getClientId()), 0);
		} catch(ClassCastException e) {
			Integer adheranId= Integer.parseInt(prefs.getString("ACIdForUser"+Integer.toString(user.getClientId()),null));
			if(adheranId != null){
				prefs.edit().putInt("ACIdForUser"+Integer.toString(user.getClientId()), adheranId).apply();
			}
		}
		
	}


	/**
	 * Stores the server's "client_name" in user and shows it as the action bar title, replacing
	 * the cached name set in onCreate.
	 */
	public void setAndRecordName(String objec){
		try {
			JSONObject jObject  = new JSONObject(objec);
			user.setClientUserName(jObject.optString("client_name"));
			String name = user.getClientUserName();

			ActionBar actionBar = getSupportActionBar();
			actionBar.setTitle(name);
		}catch (Exception e){
			Log.e("Exception", "e4: " + e.toString());
		}
	}

	public void setUserName(int id){
		SharedPreferences prefs = getSharedPreferences("com.taldarel",mContext.MODE_PRIVATE);
		user.setClientUserName(prefs.getString("username"+Integer.toString(id), ""));
		String name = user.getClientUserName();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(name);
	}


	/**
	 * "dateSet" set to "no" is passed to both the food diary and the adherence chart, unlike the
	 * photo and results sheets.
	 */
	public void openFoodDiary(){
		Intent intent = new Intent(this, FoodDiary.class);

		intent.putExtra("dateSet", "no");
		
		startActivity(intent);  	
	}
	
	
	public void openAdheranceChart(){
		Intent intent = new Intent(this, Adherence.class);

		intent.putExtra("dateSet", "no");

		startActivity(intent);  	
	}

	
	public void openProgressPhotos(){
		Intent intent = new Intent(this, ProgressPhotoSheet.class);
		
		startActivity(intent);  	
	}
	
	
	public void openResultsTracking(){
		Intent intent = new Intent(this, ResultsTrackingSheet.class);
		
		startActivity(intent);  	
	}


	/**
	 * Each line read is appended with a "\n", so a non-empty reply always ends with a newline. On
	 * a read error the empty string is returned, because s is assigned only after the loop
	 * completes.
	 */
	public String convertStreamToString(InputStream is){
		String s = "";
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) { sb.append(line + "\n"); }
			is.close();
			s = sb.toString();
		} catch (Exception e) {
			Log.e("Exception", "e5: " +e.toString());
		}
		return s;
	} 

	
	/**
	 * Adds a tappable retry view to the given layout. A tap with a network removes the view and
	 * executes the given runner, while a tap without one leaves the view in place.
	 */
	public void internetProblem(final ViewGroup theLayout, final AsyncTaskRunner thisRunner){
		Toast.makeText(getBaseContext(), "There was a problem with your internet connection" , Toast.LENGTH_LONG).show();

		LayoutInflater inflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);

		final View conty = inflater.inflate(R.layout.retry_layout, null);
		theLayout.addView(conty);
		conty.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				if(haveNetworkConnection()){
					theLayout.removeView(conty);
					thisRunner.execute();
				}else{
					Toast.makeText(getBaseContext(), "Only programs you have downloaded to your devide are available offline" , Toast.LENGTH_LONG).show();
				}
			}
		});
	}


	/**
	 * Passes the raw "colors" string to CustomColors and then repaints the screen with setColors.
	 */
	public void saveColors(String objec){
		try{
			JSONObject jObject  = new JSONObject(objec);

			String colorstr = jObject.optString("colors");

			colors.updateFromServer(colorstr);
			setColors();
			
		}catch(Exception e){
			Log.e("Exception", e.toString());
		}
	}


	/**
	 * Writes the "messenger_channels" string to a shared file and sets the badge from
	 * "unseen_message_count". optInt returns 0 when that key is missing, which hides the badge.
	 */
	public void saveMessengerChannels(String objec){
		try{
			JSONObject jObject  = new JSONObject(objec);

			String channelsStr = jObject.optString("messenger_channels");

			String filename = "PTD_channels_data.txt";
			fileHelper.writeToFile(channelsStr,filename);
			
			Integer unseenMessages = jObject.optInt("unseen_message_count");
			setBadgeNumber(unseenMessages);
			
		}catch(Exception e){
			Log.e("Exception", e.toString());
		}
	}


	/**
	 * Counts a network only when its type name is WIFI or MOBILE and it is connected. Any other
	 * connected type returns false.
	 */
	private boolean haveNetworkConnection(){
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] nis = cm.getAllNetworkInfo();

		boolean hasWifi = false;
		boolean hasMobile = false;

		for(NetworkInfo info:nis){
			if(info.getTypeName().equalsIgnoreCase("WIFI")) if(info.isConnected()) hasWifi = true;
			if(info.getTypeName().equalsIgnoreCase("MOBILE")) if(info.isConnected()) hasMobile = true;
		}
		return hasWifi || hasMobile;
	}


	/**
	 * A string array is kept as a size key plus one key per index. For "downloadedClients" with
	 * size 2, it reads "downloadedClients_0" and "downloadedClients_1". A missing item comes back
	 * as null.
	 */
	public String[] loadArray(String arrayName, Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("com.taldarel",mContext.MODE_PRIVATE);
		int size = prefs.getInt(arrayName +"_size", 0);
		String array[] = new String[size];
		for(int i=0;i<size;i++)
			array[i] = prefs.getString(arrayName +"_" + i, null);
		return array;
	}

	
	/**
	 * doInBackground does only the network call. onPostExecute runs on the UI thread and feeds the
	 * same reply to each handler in turn. Each handler parses it separately and catches its own
	 * errors, so a missing key stops only that handler.
	 */
	private class AsyncTaskRunner extends AsyncTask<String, String, String> {

		/**
		 * This list shadows the activity field of the same name. Only failures thrown out of
		 * getPtdPrograms land here, because getPtdPrograms records its own failures in the outer
		 * list.
		 */
		List<Exception> exceptions = new ArrayList<Exception>();

		@Override
		protected String doInBackground(String... params) {
			String returnx = "";
			try{
				returnx = getPtdPrograms(user.getUserId(), user.getClientId());
			}catch(Exception e){
				e.printStackTrace();
				exceptions.add(e);
			}
			return returnx;
		}

		@Override
		protected void onPreExecute() {
			startProgress();
		}

		@Override
		protected void onPostExecute(String result) {

			for(Exception e : exceptions){
				Log.e("Exception", "e6: " +e.toString());
			}

			Log.d("PTD", "3 ma from server " + result);
			endProgressBar();
			
			if(result.equals("noInternet")){ 
				Toast.makeText(getBaseContext(), "There was a problem with your internet connection. Try refreshing later." , Toast.LENGTH_LONG).show();
			}else{
				// checkForProblems runs first so a rejected login starts the re-authentication
				// before the rest of the reply is applied.
				checkForProblems(result);
				addItemsOnSpinner(result);
				addItemsOnClientSpinner(result);
				dealWithFoodDiaryAdheranceChartData(result);
				dealWithScheduleEntries(result);
				dealWithOverrides(result);
				updateAttachments(result);
				setAndRecordName(result);
				saveColors(result);
                saveMessengerChannels(result);
				
				// Rebuilds the options menu, whose download entry depends on the attachment lists
				// just refreshed.
				invalidateOptionsMenu();
			}
		}

		@Override
		protected void onProgressUpdate(String... text) {	
		}
	}
	
	
	public void startProgress(){
        progressRotator.setVisibility(View.VISIBLE);
	}

	public void endProgressBar(){
        progressRotator.setVisibility(View.GONE);
	}


	/**
	 * Runs two tasks in a chain: AsyncDownloadAndSaveAttachmentData fetches and saves the reply,
	 * and its onPostExecute starts AsyncDownloadAndSaveAttachments for the files.
	 */
	public void downloadAttachments(){
		new AsyncDownloadAndSaveAttachmentData().execute();
	}
	

	
	
	/**
	 * Fetches a fresh reply so the files downloaded match the current attachment list.
	 */
	private class AsyncDownloadAndSaveAttachmentData extends AsyncTask<String, String, String> {

		List<Exception> exceptions = new ArrayList<Exception>();
		ProgressDialog dialog;
		
		@Override
		protected String doInBackground(String... params) {
			String returnx = "";
			
			try{
				returnx = getPtdPrograms(user.getUserId(), user.getClientId());
				
			}catch(Exception e){
				e.printStackTrace();
				exceptions.add(e);
			}
			return returnx;
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(MainActivity.this, "Downloading phase", "Please wait while your attachments are downloaded and saved", true);
		}

		@Override
		protected void onProgressUpdate(String... text) {	
		}
		
		@Override
		protected void onPostExecute(String result) {

			for(Exception e : exceptions){
				Log.e("Exception", "e7: " +e.toString());
			}
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			if(result.equals("noInternet")){ 
				Toast.makeText(getBaseContext(), "There was a problem with your internet connection try again later" , Toast.LENGTH_LONG).show();
			}else{
				// The saved reply is what setupDownloadedAttachments reads on later launches.
				// updateAttachments must finish before the file task starts, because that task
				// walks Pdfs and Videos as they were just rebuilt.
				saveDownloadData(result);
				updateAttachments(result);
				new AsyncDownloadAndSaveAttachments().execute();
			}
		}
	}
	
	
	/**
	 * One saved reply is kept per client, in a file named "PTD_client_home" plus the client id.
	 */
	public void saveDownloadData(String con){
		try{
			String filename = "PTD_client_home" + Integer.toString(user.getClientId()) + ".txt";
			fileHelper.writeToFile(con,filename);
		} catch(Exception e) {
			e.printStackTrace();
			Log.e("Exception", "e8: " +e.toString());
		}
		
	}
	
	
	public String getDownloadData(){
		String con = "";
		try{
			con = readFromFile("PTD_client_home"+Integer.toString(user.getClientId())+".txt");
		}catch (Exception e){
			e.printStackTrace();
			Log.e("Exception", "e10: " +e.toString());
		}
		return con;
	}
	
	
	/**
	 * Lines are joined without separators, which is harmless for the JSON this reads. A missing
	 * file returns "nofile" and a read failure returns "prob", and callers test for those markers.
	 */
	private String readFromFile(String file) {
		String ret = "";
		try {
			InputStream inputStream = openFileInput(file);
			if ( inputStream != null ) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();
				while ( (receiveString = bufferedReader.readLine()) != null ) {
					stringBuilder.append(receiveString);
				}
				inputStream.close();
				ret = stringBuilder.toString();
			}
		}
		catch (FileNotFoundException e) {
			ret = "nofile";
			Log.e("login activity", "File not found: " + e.toString());
		} catch (IOException e) {
			ret = "prob";
			Log.e("login activity", "Can not read file: " + e.toString());
		}

		return ret;
	}
	
	
	/**
	 * Takes the "attachments" object from a full reply, rebuilds the four lists, then the coaching
	 * and attachments spinners that depend on them.
	 */
	public void updateAttachments(String objec){
		try{
			JSONObject jObject  = new JSONObject(objec);
			
			String attachmentsStr = jObject.optString("attachments");
	
			parseAttachments(attachmentsStr);
			
			populateCoachingSpinner();
			populateAttachmentsSpinner();
		}catch(Exception e){
			Log.e("Exception", "e11: " +e.toString());
		}
	}

	
	/**
	 * Lists are cleared and refilled in order: PDFs, videos, texts, then spreadsheets. A missing
	 * key gives an empty string that JSONArray rejects, which ends the parse there and leaves the
	 * later lists as they were.
	 */
	public void parseAttachments(String objec){
		try{
			JSONObject jObject  = new JSONObject(objec);
			
			Pdfs.clear();
			JSONArray pdfArr = new JSONArray(jObject.optString("pdf"));
			for (int i = 0; i < pdfArr.length(); i++) {
				JSONObject c = pdfArr.getJSONObject(i);
				
				attachment pdf = new attachment();
				pdf.setTitle(c.optString("title"));
				pdf.setUrl(c.optString("url"));
				pdf.setFileName(c.optString("file"));
				
				Pdfs.add(pdf);
			}
			
			Videos.clear();
			JSONArray videoArr = new JSONArray(jObject.optString("video"));
			for (int i = 0; i < videoArr.length(); i++) {
				JSONObject c = videoArr.getJSONObject(i);
				
				attachment videa = new attachment();
				videa.setTitle(c.optString("title"));
				videa.setUrl(c.optString("url"));
				videa.setFileName(c.optString("file"));
				
				Videos.add(videa);
			}
			
			Texts.clear();
			String textStr = jObject.optString("text");
			String filename = "PTD_Text_Attachments_"+Integer.toString(user.getClientId())+".txt";
			// The raw text and spreadsheet arrays are also saved in per-client files before being
			// parsed.
			fileHelper.writeToFile(textStr,filename);
			JSONArray textArr = new JSONArray(textStr);
			for (int i = 0; i < textArr.length(); i++) {
				JSONObject c = textArr.getJSONObject(i);
				
				TextAttachment texta = new TextAttachment();
				texta.setTitle(c.optString("title"));
				texta.setContent(c.optString("content"));
				
				Texts.add(texta);				
			}
			
			Spreadsheets.clear();
			String spreadStr = jObject.optString("spreadsheet");
			JSONArray spreadArr = new JSONArray(spreadStr);
			String filename2 = "PTD_Spreadsheet_Attachments_"+Integer.toString(user.getClientId())+".txt";
			fileHelper.writeToFile(spreadStr,filename2);
			for (int i = 0; i < spreadArr.length(); i++) {
				JSONObject c = spreadArr.getJSONObject(i);
				
				attachment spreada = new attachment();
				spreada.setTitle(c.optString("title"));
				spreada.setUrl(c.optString("url"));
				spreada.setFileName(c.optString("file"));
				
				Spreadsheets.add(spreada);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

	/**
	 * A title, a remote URL and a file name. The file name is both the name used on disk in
	 * PTDVideos and the key for checking whether a download already exists.
	 */
	public class attachment {
		private String Title;
		private String Url;
		private String fileName;

		public String getTitle() {
			return Title;
		}
		public void setTitle(String in) {
			Title = in;
		}
		
		public void setFileName(String in) {
			fileName = in;
		}
		public String getFileName() {
			return fileName;
		}
		
		public String getUrl(){
			return Url;
		}
		public void setUrl(String in) {
			Url = in;
		}
	}
    
    /**
     * One row of the attachments spinner. type is one of "pdf", "video", "spreadsheet" or "text",
     * and posInTypeArray indexes the list for that type.
     */
    public class attachmentSpinnerItem {
		private String title;
		private String type;
        private int posInTypeArray;

		public void setType(String in) {
			type = in;
		}
		public String getType() {
			return type;
		}
        
        public void setTitle(String in) {
			title = in;
		}
		public String getTitle() {
			return title;
		}
        
        public void setPosInTypeArray(int in) {
			posInTypeArray = in;
		}
        public int getPosInTypeArray(){
			return posInTypeArray;
		}
	}
	
	
	/**
	 * The four lists are replaced only by parseAttachments. They drive the coaching menu, the
	 * options menu, the attachments spinner and the download task.
	 */
	ArrayList<attachment> Pdfs = new ArrayList<attachment>();
	ArrayList<attachment> Videos = new ArrayList<attachment>();
    ArrayList<attachment> Spreadsheets = new ArrayList<attachment>();
	ArrayList<TextAttachment> Texts = new ArrayList<TextAttachment>();
    ArrayList<attachmentSpinnerItem> attachmentSpinnerItems = new ArrayList<attachmentSpinnerItem>();
	
	/**
	 * Downloads every PDF and video whose file name is not already in PTDVideos. Progress is
	 * published as a pair of percent text and label, and the status turns to "prob" if any single
	 * file fails.
	 */
	private class AsyncDownloadAndSaveAttachments extends AsyncTask<ArrayList<String>, String, String> {

		ProgressDialog dialog = new ProgressDialog(MainActivity.this);

		@Override
		protected String doInBackground(ArrayList<String>... arrayLists) {
			// Moves the bar to 3 before any work is done, with an empty label.
			publishProgress(Integer.toString(3), "");
			String status =  "noProbs";
			
			// The folder is listed once up front, so two entries with the same file name are both
			// downloaded in one run.
			ArrayList<String> alreadyDownloadedFiles = getVideoFileList();
			
			try{
				for (attachment attp : Pdfs){
					String url = attp.getUrl();
					String fileName = attp.getFileName();
					String title = attp.getTitle();
					
					String PATHy = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos/";
					
					boolean needsDownload = false;
					String alreadyHaveFile = "no";
					
					for(String f : alreadyDownloadedFiles){
						if(f.equals(fileName)){
							alreadyHaveFile = "yes";
						}
					}
					
					// needsDownload is true when the file is missing, meaning it still needs to be
					// downloaded.
					needsDownload = alreadyHaveFile.equals("no");
					
					if(needsDownload){
						String probber = "noProbs";
						FileOutputStream fos = null;
						InputStream is = null;
						try{
							URL u = new URL(url);
							URLConnection conn = u.openConnection();
							conn.connect();
							// getContentLength returns -1 when the size is unknown, and progress
							// is then not published. For a 512000-byte file, 256000 bytes read
							// gives 256000*100/512000 = 50.
							int contentLengthAfterRedirect = conn.getContentLength();
							// downlod the file
							File myDir = new File(PATHy);                     
							myDir.mkdirs(); 
							
							File outputFile = new File(myDir, fileName); 
							// Canonical paths reject a name that resolves outside the folder, such
							// as one containing "../".
							if(!isInFolder(myDir, outputFile)){
								throw new IOException("Invalid file name: " + fileName);
							}
							fos = new FileOutputStream(outputFile);
							is = u.openStream();
							byte[] buffer = new byte[1024];
							long total = 0;
							int count;

							while ((count = is.read(buffer)) > 0) {

								fos.write(buffer, 0, count);
								total += count;

								if (contentLengthAfterRedirect > 0) {
									String[] toUp = {Integer.toString((int) (total * 100 / contentLengthAfterRedirect)), "PDF: " + title};
									publishProgress(toUp);
								}

							}
							fos.close();
							is.close(); 
						}catch (Exception e){
							e.printStackTrace();
							exceptionsa.add(e);
							try{ if(fos != null) fos.close(); }catch(IOException ce){ }
							try{ if(is != null) is.close(); }catch(IOException ce){ }
							File file = new File(PATHy + "/" + fileName);
							if(isInFolder(new File(PATHy), file)){
								file.delete();
							}
							probber = "prob";
						}
						if(probber.equals("prob")){
							status = "prob";
						}
					}
				}
				
				for (attachment attp : Videos){
					String url = attp.getUrl();
					String fileName = attp.getFileName();
					String title = attp.getTitle();
					
					String PATHy = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos/";
                
					boolean needsDownload = false;
					String alreadyHaveFile = "no";
					
					for(String f : alreadyDownloadedFiles){
						if(f.equals(fileName)){
							alreadyHaveFile = "yes";
						}
					}
					
					needsDownload = alreadyHaveFile.equals("no");
					
					if(needsDownload){
						String probber = "noProbs";
						FileOutputStream f = null;
						InputStream in = null;
						try{
							File videosFolder = new File(PATHy);
							// Videos use mkdir, which creates only the last folder level. The PDF
							// loop above uses mkdirs.
							videosFolder.mkdir();
							
							if(!videosFolder.exists()){
								videosFolder.mkdir();
							}
							
							URL u = new URL(url);
							HttpURLConnection c = (HttpURLConnection) u.openConnection();
							c.setRequestMethod("GET");
							c.connect();
							File outputFile = new File(videosFolder, fileName);
							if(!isInFolder(videosFolder, outputFile)){
								throw new IOException("Invalid file name: " + fileName);
							}
							f = new FileOutputStream(outputFile);
							in = c.getInputStream();
							byte[] buffer = new byte[1024];
							int len1 = 0;
							
							int fileLength = c.getContentLength();
							long total = 0;
							
							while ((len1 = in.read(buffer)) > 0 ) {
								f.write(buffer,0, len1);
								
								total += len1; 
								if (fileLength > 0) {
									String[] toUp = {Integer.toString((int) (total * 100 / fileLength)), "Video: " + title};
									publishProgress(toUp);
								}
							}
							f.close();
							in.close();
						}catch (Exception e){
							e.printStackTrace();
							exceptionsa.add(e);
							try{ if(f != null) f.close(); }catch(IOException ce){ }
							try{ if(in != null) in.close(); }catch(IOException ce){ }
							File file = new File(PATHy + "/" + fileName);
							if(isInFolder(new File(PATHy), file)){
								file.delete();
							}
							probber = "prob";
						}
						if(probber.equals("prob")){
							status = "prob";
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				exceptionsa.add(e);
			}
			// Always ends at 100, whether or not every file succeeded.
			publishProgress(Integer.toString(100), "");
			return status;
		}

		@Override
		protected void onPreExecute() {
			try{
				dialog.setIndeterminate(false);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setProgress(0);
				dialog.setMax(100);
				dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
				dialog.setMessage("Please wait while your attachments are downloaded. This may take a few minutes." );
				dialog.setTitle("Downloading Attachments");
				dialog.show();
			}catch(Exception e){
				e.printStackTrace();
				exceptionsa.add(e);			
			}
		}

		/**
		 * text[0] is the percent and text[1] is the label appended under the fixed message. The
		 * start and end updates pass an empty label.
		 */
		@Override
		protected void onProgressUpdate(String... text) {
			String downwhat = text[1];
			dialog.setProgress(Integer.parseInt(text[0]));
			String messaged = "Please wait while your attachments are downloaded. This may take a few minutes." + "\n\n" + downwhat;
			dialog.setMessage(messaged);
		}
		
		@Override
		protected void onPostExecute(String result) {
			for(Exception e : exceptionsa){
				Log.e("Exception", "e12: " +e.toString());
			}
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			// The client is recorded as downloaded only when every file succeeded, so the saved
			// client spinner lists only complete downloads.
			if(result.equals("prob")){
				Toast.makeText(getBaseContext(), "There was a problem downloading your attachments please try again later" , Toast.LENGTH_LONG).show();
			}else{
				saveClientNameId();
				Toast.makeText(getBaseContext(), "Attachments downloaded" , Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
	/**
	 * The trailing separator stops a sibling folder whose name starts with "PTDVideos" from
	 * matching. Any IOException counts as outside the folder.
	 */
	private boolean isInFolder(File folder, File file){
		try{
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}catch(IOException e){
			return false;
		}
	}
	
	
	/**
	 * listFiles returns null when the folder does not exist yet, so an empty list is returned in
	 * that case.
	 */
	public ArrayList<String> getVideoFileList(){
		ArrayList<String> fileNames = new ArrayList<String>();
		
		File file = mContext.getExternalFilesDir(null);
		String PATHy = file + File.separator + "PTDVideos";
		
		File folder = new File(PATHy);
		File[] listOfFiles = folder.listFiles(); 
        
		if(listOfFiles!=null && listOfFiles.length > 0){
			for (File f : listOfFiles) {
				fileNames.add(f.getName());
			}
		}
		
		return fileNames;
	}
	
	
	/**
	 * Removes the current client id if present and then appends it, so ids never repeat and the
	 * latest download comes last. Saved [3, 5] with client 3 becomes [5, 3].
	 */
	public void saveClientNameId(){
		String cid = Integer.toString(user.getClientId());
		
		String[] names = loadArray("downloadedClients", MainActivity.this);
		
		ArrayList<String> newIds = new ArrayList<String>();
		
		for(String n : names){
			if(!n.equals(cid)){
				newIds.add(n);
			}
		}
		
		newIds.add(cid);
		
		String[] newIds2 = new String[newIds.size()];
		
		newIds.toArray(newIds2);
		
		saveArray(newIds2, "downloadedClients", MainActivity.this);
	}
	
	/**
	 * Writes the size and each item. Putting null for an index beyond a smaller new size removes
	 * that leftover key. commit writes synchronously and returns whether it succeeded.
	 */
	public boolean saveArray(String[] array, String arrayName, Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("com.taldarel",mContext.MODE_PRIVATE);
		int oldSize = prefs.getInt(arrayName +"_size", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(arrayName +"_size", array.length);
		for(int i=0; i<array.length; i++)
			editor.putString(arrayName + "_" + i, array[i]);
		
		if (oldSize > array.length){
			for(int o=array.length; o<oldSize; o++){
				editor.putString(arrayName + "_" + o, null);
			}
		}
		
		return editor.commit();
	}	
    
    /**
     * Updates both the in-app badge and the launcher icon count through ShortcutBadger.
     */
    private void setBadgeNumber(int badgeNumber){
        setNewMessagesNum(badgeNumber);
        ShortcutBadger.applyCount(mContext, badgeNumber);

    }

    /**
     * Counts above 20 show as "20+": 25 gives "20+", 7 gives "7", and 0 or less hides the badge
     * with empty text.
     */
    private void setNewMessagesNum(Integer newMessagesNum){
        String numMessageStr;
        this.newMessagesNum = newMessagesNum;
        if(newMessagesNum > 0){
            numMessageStr = Integer.toString(newMessagesNum);
            if(newMessagesNum > 20){
                numMessageStr = "20+";
            }
            messengerButtonBadge.setVisibility(View.VISIBLE);
        }else{
            messengerButtonBadge.setVisibility(View.GONE);
            numMessageStr = "";
        }
        messengerButtonBadge.setText(numMessageStr);
    }
	
	/**
	 * Only the on-screen badge is updated here, not the launcher count. A missing "count" extra
	 * gives 0, which hides the badge.
	 */
	public BroadcastReceiver updateMUnreadMessageCountReciever = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
          if(intent != null){
              Integer unreadCount = intent.getIntExtra("count", 0);
              setNewMessagesNum(unreadCount);
          }
      }
    };
}
