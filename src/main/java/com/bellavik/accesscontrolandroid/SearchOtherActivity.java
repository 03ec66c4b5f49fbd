/*
 * Runs a settings screen whose two text fields also act as a command line. handleEntry reads both
 * fields and does one of these: runs a four-character code, opens a privilege backup or restore
 * dialog, saves a cloud server address, asks whether to rejoin the saved controller, or stores the
 * typed serial and IP as the selected controller and closes. Backup and restore go through
 * performTransfer, which talks to the controller with a ControllerClient and keeps each slot's
 * records in a private file named after backupSlot. The slot's text summary and record count are
 * kept in the "MyPrefsFile" preferences. handleEntry sets backupSlot before it shows a dialog, so
 * the later transfer uses the slot that was picked.
 */
package com.bellavik.accesscontrolandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity behind the other-settings screen. Its fields carry state between the dialogs, the
 * worker thread and performTransfer.
 */
public class  SearchOtherActivity extends Activity {
	// the listener for the buttons
	private View.OnClickListener buttonListener = new SearchOtherButtonListener(this);
	
	// the backup slot index
	int backupSlot = 0;
	/**
	 * Default slot used when preferences hold no controller index. handleEntry copies it into
	 * backupSlot on each entry.
	 */
	int controllerIndex = 1;
	
	/**
	 * Holds the EditText02 text plus a trailing space, captured before the processing notice is
	 * appended to that field.
	 */
	String lastInput = "";
	
	// the operation
	int operation = 901;	// 901backup  902restore
	
	// the worker thread
	Thread worker;

	// the pause flag
	int paused = 0;
	
	// the handler
	Handler handler = new SearchOtherHandler(this);
	
	// the toast
	Toast toast;

	// show the restore dialog
	private void showRestoreDialog() {
		// Long.valueOf throws NumberFormatException if the stored version text is not a number. A
		// version below 54 only gets an information dialog, with no restore offered.
		long lControllerSearchedVersion = Long.valueOf( WgSettings.getSetting(getSharedPreferences(
				    "MyPrefsFile", MODE_PRIVATE), "WgSettingControllerSearchedVersion") );
		
    	if ( lControllerSearchedVersion < 54 ) {

    		AlertDialog.Builder adb = new AlertDialog.Builder(this);    
        	adb.setTitle( getResources().getString(R.string.strInformation));
        	adb.setPositiveButton(getResources().getString(R.string.strCancel), null);	        	
	    	adb.setIcon(android.R.drawable.ic_dialog_info);
	    	adb.setMessage("控制器驱动要求是(V6.54)或以上.");
	    	adb.show();    		
	    	
    	} else {		
    		
			// The key is built from the slot, so slot 3 reads "WG3WgSettingPrivilegesBackupInfo",
			// which is the summary the backup branch of performTransfer writes.
			String sInfo = WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WG" + Integer.toString(backupSlot) + "WgSettingPrivilegesBackupInfo");
			
			// An empty summary means this slot has never been backed up, so only a notice is
			// shown.
			if ( sInfo.length() == 0 ) {
	        	AlertDialog.Builder adb = new AlertDialog.Builder(this);	    
	        	adb.setTitle( getResources().getString(R.string.strInformation));
	        	adb.setPositiveButton(getResources().getString(R.string.strCancel), null);	        	
		    	adb.setIcon(android.R.drawable.ic_dialog_info);
		    	adb.setMessage("没有备份数据, 不能作恢复...");
		    	adb.show();			
			} else {	
	        	AlertDialog.Builder adb = new AlertDialog.Builder(this);	    
	        	adb.setTitle( getResources().getString(R.string.strInformation));
	        	// OK sits on the negative button and carries the action. Cancel is the positive
	        	// button with a null listener, which only closes the dialog.
	        	adb.setNegativeButton( getResources().getString(R.string.strOK), new SearchOtherCancelListener(this));
	        	adb.setPositiveButton(getResources().getString(R.string.strCancel), null);	        	
		    	adb.setIcon(android.R.drawable.ic_dialog_info);
		    	adb.setMessage( sInfo + "\r\n\r\n" + "确定要恢复数据, 可能需要三到五分钟, 请耐心等待...");
		    	adb.show();
			}
    	}
    }
    
    // start restore
    final void startRestore() {
		// Captured before the field is changed, so lastInput keeps what the user typed and not the
		// "processing" notice.
		lastInput = ((EditText)findViewById(R.id.EditText02)).getText() + " ";		
		((EditText)findViewById(R.id.EditText02)).setText( ((EditText)findViewById(R.id.EditText02)).getText() + " " + "正在处理 请稍候");
    	// operation is set before the worker is created, so it already holds 902 when the thread
    	// runs.
    	operation = 902;
        createWorkerThread();
        // setDaemon must come before start, because calling it on a started thread throws
        // IllegalThreadStateException.
        worker.setDaemon(true);
        worker.start();
    }
    
    // show the backup dialog
    private void showBackupDialog() { 
    	AlertDialog.Builder adb = new AlertDialog.Builder(this);    
    	adb.setTitle( getResources().getString(R.string.strInformation));

		// Same version gate as the restore dialog: below 54 the builder gets only a Cancel button
		// and a notice.
		long lControllerSearchedVersion = Long.valueOf( WgSettings.getSetting(getSharedPreferences(
			    "MyPrefsFile", MODE_PRIVATE), "WgSettingControllerSearchedVersion") );
	
		if ( lControllerSearchedVersion < 54 ) {
    		adb.setPositiveButton(getResources().getString(R.string.strCancel), null);	        	
	    	adb.setIcon(android.R.drawable.ic_dialog_info);
	    	adb.setMessage("控制器驱动要求是(V6.54)或以上.");
	    	adb.show();			
		} else {    	
	    	// As in the restore dialog, OK is on the negative button and carries the confirming
	    	// listener.
	    	adb.setNegativeButton( getResources().getString(R.string.strOK), new SearchOtherOkListener(this));	    	
	    	adb.setPositiveButton(getResources().getString(R.string.strCancel), null);
		    	
	    	adb.setIcon(android.R.drawable.ic_dialog_info);    
	    	adb.setMessage(
	    			"请确定控制器驱动是(V6.54)或以上" + "\r\n\r\n" + 
	    			"确定要备份数据, 可能需要三到五分钟, 请耐心等待...");
	    	adb.show();
		}
    }
    
    // start backup
    final void startBackup() {
		lastInput = ((EditText)findViewById(R.id.EditText02)).getText() + " ";		
		((EditText)findViewById(R.id.EditText02)).setText( ((EditText)findViewById(R.id.EditText02)).getText() + " " + "正在处理 请稍候");
    	// Sets 901 before starting the thread, mirroring startRestore.
    	operation = 901;
        createWorkerThread();
        worker.setDaemon(true);
        worker.start();    	
    }
    
    // perform transfer
    public int performTransfer(int flag ) {
    	// Result: the count of records read on backup, the result of writeRecords on restore, and
    	// -1 when a restore fails. It stays 0 when there is no saved serial, the Wi-Fi check
    	// fails, or the flag is neither 901 nor 902.
    	int cnt = 0;	// return the privilege count
    	
    	// Reloads the static settings first, so the serial and port below match what is currently
    	// stored.
    	WgSettings.loadSettings( getSharedPreferences("MyPrefsFile", MODE_PRIVATE));
    	
    	if ( WgSettings.savedControllerSn.length() != 0 ) {
    		
    		// A new client is built for each call from the saved controller serial. Its cardId,
    		// port and host are then set from preferences.
    		ControllerClient client = new ControllerClient( WgSettings.savedControllerSn );
    		
    		client.cardId = 0;
        	client.port = WgSettings.controllerPort;

        	// A result of zero or less shows the Wi-Fi toast and skips the transfer, so the method
        	// returns 0.
        	if ( client.checkWifi( this) <= 0 ) {
        		showToast( getResources().getString(R.string.JoinTheWifi) );
        	} else {
        		
        		// When a custom card ID is set, it replaces cardId 0. A cleared ID is stored
        		// as "0", which still passes this length check.
        		if ( WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingCustomCardID").length() > 0 ) {
        			client.cardId = Long.parseLong( WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingCustomCardID") );
            	}

        		if ( ( WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerWEBStatusTemp")).length() > 0 ) {
        			Long.parseLong( WgSettings.getSetting( getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerWEBStatusTemp") );
        		}
        		
        		// An empty stored IP leaves client.host as the ControllerClient constructor set
        		// it.
        		if ( WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerIP").length() > 0 ) {
        			client.host = WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerIP");
        		}			
        		 
    			if ( flag == 901 ) {
					// A count of zero or less skips the file write, so an earlier backup in this
					// slot is left untouched.
					cnt = client.readRecords();
					
					// the backup content
					if ( cnt > 0 ) {
						// write to file
		    			FileOutputStream outStream = null;
		    			
		    			try {
		    			     
		    				// The file name carries the slot, so backupSlot 2 writes
		    				// "WG2WgSettingPrivilegesBackup.bin". MODE_PRIVATE replaces any
		    				// earlier file of that name.
		    				outStream = openFileOutput( "WG" + Integer.toString(backupSlot) + "WgSettingPrivilegesBackup.bin", Context.MODE_PRIVATE);
		    				
		    				// Writes only the filled part of the buffer: cnt records of recordSize
		    				// bytes each, from offset 0.
		    				outStream.write( client.recordBuffer, 0, client.recordSize * cnt );
		
		    				outStream.close();  
		    				
		    				// This summary is what showRestoreDialog later displays. It holds the
		    				// controller serial, the count, and a timestamp in the device's
		    				// default time zone.
		    				WgSettings.putSetting(getSharedPreferences( "MyPrefsFile", MODE_PRIVATE), "WG" + Integer.toString(backupSlot) + "WgSettingPrivilegesBackupInfo",
		    						"控制器SN=" + client.deviceSerial + "\r\n" + "权限数 = " + cnt + "\r\n" + "备份时间 = " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) );

		    				// The count is stored as decimal text, so the restore branch can read
		    				// it back with Integer.parseInt.
		    				WgSettings.putSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WG" + Integer.toString(backupSlot) + "WgSettingPrivilegesBackupPrivilegeCnt", Integer.toString(cnt) );
		    				
		    			} catch (FileNotFoundException e) {
		    				//we failed. 
		    				e.printStackTrace();
		    			} catch (IOException e) {
		    				//we failed.
		    				e.printStackTrace();
		    				// Reached only after openFileOutput has returned, since that call
		    				// throws FileNotFoundException rather than a general IOException, so
		    				// outStream is set here.
		    				try {
		    					outStream.close();
		    				} catch (IOException e2) {
		    					e2.printStackTrace();
		    				}
		    			}					
					}
					
					// Releases the buffer after a backup, whether or not the write happened.
					client.recordBuffer = null;
				} else if ( flag == 902 ) {
					// The stored count comes first. An empty or non-numeric value throws
					// NumberFormatException, which the catch blocks below do not handle.
					client.recordCount = Integer.parseInt( WgSettings.getSetting( getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WG" + Integer.toString(backupSlot) + "WgSettingPrivilegesBackupPrivilegeCnt" ) );
					
					FileInputStream inStream;
	    			
	    			try {
	    				inStream = openFileInput("WG" + Integer.toString(backupSlot) + "WgSettingPrivilegesBackup.bin");
	    				
	    				// The buffer holds maxRecords records, so one read fills at most that
	    				// much, and no more than maxRecords records are restored.
	    				client.recordBuffer = new byte[ client.maxRecords * client.recordSize ];

	    				cnt = inStream.read( client.recordBuffer );
	    				inStream.close();
						// read returns -1 for an empty file, which ends the restore with -1.
						if ( cnt == -1 ) {
							return -1;
						}
						
						// Turns bytes into whole records. With a record size of 32, reading 100
						// bytes gives 3 records, and the 4 spare bytes are ignored.
						cnt = cnt / client.recordSize;
						// Clamp the stored count to the records actually read, so writeRecords
						// never goes past the bytes in the buffer.
						if ( client.recordCount > cnt ) {
							client.recordCount = cnt;
						}

	    				// Returns straight away with whatever writeRecords reports, skipping the
	    				// final return cnt.
	    				cnt = client.writeRecords();
	    				return cnt;
	    				
	    			} catch (FileNotFoundException e) {
	    				//we failed. 
	    				e.printStackTrace();
	    			} catch (IOException e) {
	    				//we failed.
	    				e.printStackTrace();
	    			}

	    			// Reached only after a missing file or a read error.
	    			return -1;
				}
    		}
    	}
    	
    	// Also covers backup: cnt is the readRecords result, even when the file could not be
    	// written.
    	return cnt;
    }
    
    // get the controller settings string
    String formatSetting( String name ) {
    	
    	String str = WgSettings.getSetting( getSharedPreferences( "MyPrefsFile", MODE_PRIVATE), name );
    	if ( str.length() > 0 ) {
    		return name.replace( "WgSetting", "" ) + " = " + str + "\r\n";
    	}
    	
    	// An empty value still gives a line, for example "Sound = \r\n", so every requested key
    	// appears.
    	return name.replace( "WgSetting", "" ) + " = " + "\r\n";
    }
    
    // set the custom card id
    void setCustomCardId() {
    	// Trimmed, so a field of spaces counts as empty and clears the custom ID.
    	String cardId = ((EditText)findViewById(R.id.EditText02)).getText().toString().trim();
    	
		if ( cardId.length() == 0 ) {
			WgSettings.saveSetting( getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingCustomCardID", "0" );
        	AlertDialog.Builder adb = new AlertDialog.Builder(this);	        	
        	adb.setTitle( getResources().getString(R.string.strInformation));
	    	adb.setPositiveButton(getResources().getString(R.string.strOK), null);
		    	
	    	adb.setIcon(android.R.drawable.ic_dialog_info);
	    	adb.setMessage( getResources().getString(R.string.strCustomCardIDCleared) );
	    	adb.show();					
			
		} else {
			try {
				// Long.parseLong also accepts a leading sign, so "+500" passes and is then stored
				// as typed, sign included.
				long cardNumber = Long.parseLong( cardId );
	        	// Both bounds are exclusive: 101 to 4294967294 is accepted, and 4294967295 is 2^32
	        	// − 1. Non-numeric input is caught below and refused too.
	        	if ( cardNumber > 100 && cardNumber < 4294967295L ) {
	        		
	        		// Stores the trimmed text the user typed, not the parsed number.
	        		WgSettings.saveSetting( getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingCustomCardID", cardId );

	        		AlertDialog.Builder adb = new AlertDialog.Builder(this);    
		        	adb.setTitle( getResources().getString(R.string.strInformation));
			    	adb.setPositiveButton(getResources().getString(R.string.strOK), null);
				    	
			    	adb.setIcon(android.R.drawable.ic_dialog_info);
			    	adb.setMessage( getResources().getString(R.string.strCustomCardIDISSet) + cardId );
			    	adb.show();					
			    	
	        	} else {

		        	AlertDialog.Builder adb = new AlertDialog.Builder(this);  
		        	adb.setTitle( getResources().getString(R.string.strInformation));
			    	adb.setPositiveButton(getResources().getString(R.string.strOK), null);
				    	
			    	adb.setIcon(android.R.drawable.ic_dialog_info);
			    	adb.setMessage( getResources().getString(R.string.strCustomCardIDInvalid) );
			    	adb.show();					
	        	}
			} catch ( NumberFormatException e ) {
	        	AlertDialog.Builder adb = new AlertDialog.Builder(this);  
	        	adb.setTitle( getResources().getString(R.string.strInformation));
		    	adb.setPositiveButton(getResources().getString(R.string.strOK), null);
		    	adb.setIcon(android.R.drawable.ic_dialog_info);
		    	adb.setMessage( getResources().getString(R.string.strCustomCardIDInvalid) );
		    	adb.show();
			}
		}
    }
    
    // save the selected controller
    void saveSelectedController() {
    	String sFirst = ((EditText)findViewById(R.id.EditText01)).getText().toString();
    	String sSecond = ((EditText)findViewById(R.id.EditText02)).getText().toString();

		// Resets the choice to "0" first, so it survives only if the serial check below fails.
		WgSettings.saveSetting( getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerSelectSN", "0");
    	
    	// Only a nine-character entry is tried. Any nine-digit value is below 1,000,000,000, so
    	// the cast to int keeps it whole.
    	if ( (((EditText)findViewById(R.id.EditText01)).getText().toString()).length() == 9 ) {
    		try {
        		int i = (int)Long.parseLong( sFirst );
            	// Accepts 100000001 to 499999999, so "123456789" is stored and "600000000" leaves
            	// "0". A negative or signed entry fails the lower bound.
            	if ( i > 100000000 && i > 100000000 && i < 500000000 ) {
            		WgSettings.saveSetting( getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerSelectSN", sFirst);
            	}
    		} catch ( NumberFormatException e ) {
    		}
    	}
    	
    	// Any non-empty text is saved untrimmed as the IP. An empty field clears both the selected
    	// IP and the temporary IP.
    	if ( sSecond.length() > 0 ) {    		
    		// save the ip
    		WgSettings.saveSetting( getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerSelectIP", sSecond);
    		
    	} else {
    		WgSettings.saveSetting( getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerSelectIP", "");
    		WgSettings.saveSetting( getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerIPTemp", "");
    	}
    	
    	// Closing the screen is part of saving, so every caller leaves the activity here.
    	finish();
    }

    // show a toast
    void showToast( String sInfo ) {
    	
    	// Reuse one toast, so a new message replaces the one showing instead of queueing behind
    	// it. The transfer's worker shows it through the UI thread.
    	runOnUiThread(() -> {
	    	// The first call creates the shared toast. Later calls reuse it with new text, so a
	    	// second message replaces the first.
	    	if ( toast == null ) {
	    		toast = Toast.makeText(getApplicationContext(), sInfo, Toast.LENGTH_SHORT);
	    	} else {
	    		toast.setText( sInfo );
	    	}
	    	
			toast.show();    	
    	});
    }
	
    // exit from screen
    void exitScreen() {
		// Closes the screen without saving anything.
		finish();    	
    }
 
    // handle entry
    void handleEntry() {
    	// get current selected index
    	SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
    	// Reads the preferences directly with an empty default. Integer.parseInt throws if the
    	// stored index is not a number.
    	String sCurIndex = settings.getString( "WgSettingControllerIndex", "");
    	if ( sCurIndex.length() > 0 ) {
    		controllerIndex = Integer.parseInt(sCurIndex);    		
    	}
    	
    	// Resets the slot on every entry, so a numbered restore command only changes it for this
    	// one entry.
    	backupSlot = controllerIndex;
    	
    	String pw = ((EditText)findViewById(R.id.EditText01)).getText().toString();
    	
    	// Only a four-character first field is checked against the codes. Any other length, or an
    	// unknown code, goes on to the EditText02 commands.
    	if ( pw.length() == 4 ) {
    	
	    	if ( pw.equalsIgnoreCase("5678") ) {
	    		showDiagnostics();
	    		return;
	    		
	    	} else if ( pw.equalsIgnoreCase("7181") ) {
	    		setCustomCardId();
	    		return;
	    		
	    	} else if ( pw.equalsIgnoreCase("7172") ) {
	    		// Sets the flag to "1" with putSetting and confirms with a dialog. Nothing in this
	    		// screen sets it back.
	    		WgSettings.putSetting( getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingMoreControllersEnabled", "1" );
	        	AlertDialog.Builder adb = new AlertDialog.Builder(this);	        	
	        	adb.setTitle( getResources().getString(R.string.strInformation));
		    	adb.setPositiveButton(getResources().getString(R.string.strOK), null);
			    	
		    	adb.setIcon(android.R.drawable.ic_dialog_info);
		    	adb.setMessage( getResources().getString(R.string.strMoreControllersEnabled) );
		    	adb.show();
		    	return;
		    	
	    	} else if ( pw.equalsIgnoreCase("7163") ) {
	    		// Saves EditText02 as the port without checking it. The dialog then reads the
	    		// value back from preferences.
	    		WgSettings.saveSetting( getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerPort",  ((EditText)findViewById(R.id.EditText02)).getText().toString() );
	    		
	        	AlertDialog.Builder adb = new AlertDialog.Builder(this);	        	
	        	adb.setTitle( getResources().getString(R.string.strInformation));
		    	adb.setPositiveButton(getResources().getString(R.string.strOK), null);
			    	
		    	adb.setIcon(android.R.drawable.ic_dialog_info);
		    	adb.setMessage( "Port = " + WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerPort") );
		    	adb.show();
		    	
		    	// Reloads settings from preferences after the save.
		    	WgSettings.loadSettings( getSharedPreferences("MyPrefsFile", MODE_PRIVATE) );		    			    	
		    	return;
	    	}
    	}
    	
    	// Trimmed, so " backup " matches, while case differences are ignored by equalsIgnoreCase.
    	String pw2 = ((EditText)findViewById(R.id.EditText02)).getText().toString().trim();
    	// backup
		if ( pw2.equalsIgnoreCase("backup" ) || pw2.equalsIgnoreCase("bf" ) || pw2.equalsIgnoreCase("备份" ) ) {
			showBackupDialog();
			return;
		}

		// restore
		if ( pw2.equalsIgnoreCase("restore" ) || pw2.equalsIgnoreCase("hf") || pw2.equalsIgnoreCase("恢复") ) {
			showRestoreDialog();
			return;
		}
		
		// restore a numbered backup slot
		boolean slotFound = false;
		// Accepts slots 1 to 6 with any of the three prefixes. For example "hf4" sets backupSlot
		// to 4 before the restore dialog reads that slot's summary.
		for ( int i = 1; i <= 6; i++ ) {
			if ( pw2.equalsIgnoreCase("restore" + Integer.toString(i) ) || pw2.equalsIgnoreCase("hf" + Integer.toString(i)) || pw2.equalsIgnoreCase("恢复" + Integer.toString(i)) ) {
				backupSlot = i;
				showRestoreDialog();
				slotFound = true;
				break;
			}
		}
		if ( slotFound ) {
			return;
		}
			
		// cloud ip
		if ( pw2.length() > 0 ) {
			
			String [] st = pw2.split(":");
			
			if ( st.length > 0 ) {
				if ( st[0].equalsIgnoreCase( "cloud" ) || st[0].equalsIgnoreCase( "yun" ) ) {
					if ( st.length == 1 ) {
						WgSettings.saveSetting( getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerCloudServer", "");
			        	AlertDialog.Builder adb = new AlertDialog.Builder(this);	        	
			        	adb.setTitle( getResources().getString(R.string.strInformation));
				    	adb.setPositiveButton(getResources().getString(R.string.strOK), null);
					    	
				    	adb.setIcon(android.R.drawable.ic_dialog_info);
				    	adb.setMessage( pw2) ;
				    	adb.show();
				    	return;
						
					} else if ( st.length == 2 ) {
						WgSettings.saveSetting( getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerCloudServer", st[1].trim() + ":" + Integer.toString( 61009 ) );
			        	AlertDialog.Builder adb = new AlertDialog.Builder(this);	        	
			        	adb.setTitle( getResources().getString(R.string.strInformation));
				    	adb.setPositiveButton(getResources().getString(R.string.strOK), null);
					    	
				    	adb.setIcon(android.R.drawable.ic_dialog_info);
				    	adb.setMessage( pw2) ;
				    	adb.show();					
						return;
						
					} else if ( st.length == 3 ) {
						WgSettings.saveSetting( getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerCloudServer", st[1].trim() + ":" + st[2].trim() );
			        	AlertDialog.Builder adb = new AlertDialog.Builder(this);	        	
			        	adb.setTitle( getResources().getString(R.string.strInformation));
				    	adb.setPositiveButton(getResources().getString(R.string.strOK), null);
					    	
				    	adb.setIcon(android.R.drawable.ic_dialog_info);
				    	adb.setMessage( pw2) ;
				    	adb.show();					
						return;
						
					} else if ( st.length == 4 ) {
						// Four parts are joined back with colons. Five or more parts match no
						// branch and fall through to the controller handling below.
						WgSettings.saveSetting( getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerCloudServer", st[1].trim() + ":" + st[2].trim() + ":" + st[3].trim() );
			        	AlertDialog.Builder adb = new AlertDialog.Builder(this);	        	
			        	adb.setTitle( getResources().getString(R.string.strInformation));
				    	adb.setPositiveButton(getResources().getString(R.string.strOK), null);
					    	
				    	adb.setIcon(android.R.drawable.ic_dialog_info);
				    	adb.setMessage( pw2) ;
				    	adb.show();					
						return;
					}
				}
			}
		}
    	
    	String sFirst = ((EditText)findViewById(R.id.EditText01)).getText().toString();
    	String sSecond = ((EditText)findViewById(R.id.EditText02)).getText().toString();

    	// && binds before ||, so this is true when both fields are empty or when the first field
    	// matches the saved serial, ignoring case.
    	if ( sFirst.length() == 0 && sSecond.length() == 0 
    			|| (WgSettings.savedControllerSn.length() > 0 && WgSettings.savedControllerSn.equalsIgnoreCase(sFirst)) ) {

        	// With both fields empty, the saved serial is filled into EditText01. With no saved
        	// serial the method returns and nothing happens.
        	if ( sFirst.length() == 0 ) {
        		if ( WgSettings.savedControllerSn.length() > 0 ) {
        			sFirst = WgSettings.savedControllerSn;
        			((EditText)findViewById(R.id.EditText01)).setText( sFirst );
        		} else {
        			return;
        		}
        	}	
    		
        	// show option dialog
        	AlertDialog.Builder adb = new AlertDialog.Builder(this);	        	
        	adb.setTitle( getResources().getString(R.string.strInformation));
	    	// OK is again on the negative button with the confirming listener. Cancel gets its own
	    	// listener and is not left null.
	    	adb.setNegativeButton(getResources().getString(R.string.strOK), new SearchOtherDialogListener(this));
		    adb.setPositiveButton(getResources().getString(R.string.strCancel), new SearchOtherNoopListener(this));
		    	
	    	adb.setIcon(android.R.drawable.ic_dialog_info);
	    	adb.setMessage( getResources().getString(R.string.strReJoinController) + "?");
	    	adb.show();
	    	
			return;		    	
    	}

		// save the selected controller 
		saveSelectedController();
		
    	// close the form
		finish();
    }
    
    // confirm rejoin again
    void confirmRejoinAgain() {
    	AlertDialog.Builder adb = new AlertDialog.Builder(this);	    
    	adb.setTitle( getResources().getString(R.string.strInformation));
    	// Unlike the other dialogs here, OK is on the positive button and Cancel on the negative.
    	adb.setPositiveButton(getResources().getString(R.string.strOK), new SearchOtherResetListener(this));
	    adb.setNegativeButton(getResources().getString(R.string.strCancel), new SearchOtherDismissListener(this));
	    	
    	adb.setIcon(android.R.drawable.ic_dialog_info);
    	adb.setMessage( getResources().getString(R.string.strReJoinControllerAgain) + "?");
    	adb.show();
    	
    	return;		    	 	
    }
    
	// show the diagnostics information
	void showDiagnostics() {
		String sInfo = "";
		sInfo += formatSetting( "WgSettingControllerSN" );
		sInfo += formatSetting( "WgSettingControllerIP" );
		sInfo += formatSetting( "WgSettingControllerPort" );
		sInfo += formatSetting( "WgSettingOpenKeyOption" );
		sInfo += formatSetting( "WgSettingSound" );
		sInfo += formatSetting( "WgSettingControllerWEBStatusTemp" );
		sInfo += formatSetting( "WgSettingControllerIPTemp"  );
		sInfo += formatSetting( "WgSettingOtherTemp"  );
		sInfo += formatSetting( "wgSettingDoorName1" );
		sInfo += formatSetting( "wgSettingDoorName2" );
		sInfo += formatSetting( "wgSettingDoorName3" );
		sInfo += formatSetting( "wgSettingDoorName4" );
		sInfo += formatSetting( "WgSettingControllerSelectSN" );
		sInfo += formatSetting( "WgSettingControllerSelectIP" );
		sInfo += formatSetting( "WgSettingControllerSelectPort" );
		sInfo += formatSetting( "WgSettingControllerSubverTemp" );
		sInfo += formatSetting( "WgSettingControllerSNWithVersion" );
		sInfo += formatSetting( "WgSettingControllerIndex" );
		sInfo += formatSetting( "WgSettingMoreControllersEnabled" );
		sInfo += formatSetting( "WgSettingCustomCardID" );
		sInfo += formatSetting( "WgSettingControllerCloudServer" );
		// The stored Wi-Fi MAC value is shown under the label DefaultID.
		sInfo += "DefaultID = " + WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingWIFIMAC") + "\r\n";
		sInfo += formatSetting( "WgSettingUpgradeNeedRejoin" );	
    	sInfo += "Param Version = " + WgSettings.getSetting(getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingParamVersion") + "\r\n";			

    	// A local toast separate from the shared field, so showToast does not replace this long
    	// message.
    	Toast toast = Toast.makeText( getApplicationContext(), sInfo, Toast.LENGTH_LONG);
    	toast.show();		
	}
	
	// create the worker thread
	void createWorkerThread() {
        // Each call replaces the worker field with a new, unstarted thread. The start methods then
        // mark it daemon and start it.
        worker = new Thread( new SearchOtherTask(this) );		
	}
		
	/**
	 * The lint suppression covers the StrictMode calls, which run only behind the SDK check below.
	 */
	@SuppressLint("NewApi")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Logs disk and network access on the main thread without stopping it. The VM policy
			// below ends the process if a SQLite object leaks.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads()
			.detectDiskWrites().detectNetwork().penaltyLog().build();
			StrictMode.setThreadPolicy(policy);

			StrictMode.VmPolicy policy2 = new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
			.penaltyLog().penaltyDeath().build();
			StrictMode.setVmPolicy(policy2);
		}		
		
		super.onCreate(savedInstanceState);	
		// Must come before setContentView, because requesting a window feature after content is
		// set throws an AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);		
		
		setContentView(R.layout.activity_select_other);

        this.setTitle( this.getResources().getString( R.string.app_name_title ) );
        
        getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.titlebtn);
        
        // indexOf greater than 0 means the name has a dot after its first character. Then the full
        // app name is shown, otherwise the shorter title.
        if (this.getResources().getString( R.string.app_name ).indexOf(".") > 0) {
            ((TextView)this.findViewById(R.id.custTitleName)).setText( this.getResources().getString( R.string.app_name ) );
        } else {
            ((TextView)this.findViewById(R.id.custTitleName)).setText( this.getResources().getString( R.string.app_name_title ) );
       
        }
            
        ((TextView)this.findViewById(R.id.custTitleName)).setGravity(Gravity.CENTER);
        ((TextView)this.findViewById(R.id.custTitleSetting)).setText( this.getResources().getString( R.string.Setting) );
        ((TextView)this.findViewById(R.id.custTitleReturn)).setText( this.getResources().getString( R.string.Back) );
        
        // INVISIBLE hides the settings button but keeps its space in the title bar.
        this.findViewById(R.id.custTitleSetting).setVisibility( View.INVISIBLE );
        
        // The return button and the OK button share one listener object.
        this.findViewById(R.id.custTitleReturn).setOnClickListener( buttonListener);  
		
		this.findViewById(R.id.btnOtherOK).setOnClickListener( buttonListener);
		
		// load the settings
		WgSettings.loadSettings( getSharedPreferences("MyPrefsFile", MODE_PRIVATE) );

		// clear the temporary controller selection
		WgSettings.saveSetting( getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerSelectSN", "");
		// An empty value marks that no choice has been made on this visit. saveSelectedController
		// writes "0" instead when no valid serial is given.
		WgSettings.saveSetting( getSharedPreferences("MyPrefsFile", MODE_PRIVATE), "WgSettingControllerSelectIP", "");						
	}
		
	@Override
	protected void onPause() {
		// Set before the base class handles the pause.
		paused = 1;
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {	
	
		super.onResume();
		
		paused = 1;
	}		
}
