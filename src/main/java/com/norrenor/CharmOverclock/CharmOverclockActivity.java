/*
 * Installs, loads and configures a kernel overclock module through a root shell, and can install a
 * boot script that repeats the setup at startup. When the activity is created, it copies the
 * bundled raw module into /system/lib/modules if the file is absent there. It then reads lsmod to
 * set the toggle, the button and the fields from /proc/overclock. Every shell step goes through
 * executeCommandLine, which starts su, writes one command and returns stdout with its lines
 * joined. The toggle loads or unloads the module, and the button writes both limits; with the
 * checkbox ticked, it also regenerates the script and puts it in place of
 * /system/bin/mot_boot_mode.
 */
package com.norrenor.CharmOverclock;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * EditText001 carries the max_rate value, EditText002 the max_vsel value, and TextView004 shows
 * the module version or "---".
 */
public class CharmOverclockActivity extends Activity implements View.OnClickListener {
	public EditText theEditText001;
	public EditText theEditText002;
	public Button theButton001;
	public ToggleButton theToggleButton001;
	public CheckBox theCheckBox001;
	public TextView theTextView004;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        theButton001 = (Button)findViewById(R.id.Button001);
    	theToggleButton001 = (ToggleButton)findViewById(R.id.ToggleButton001);
    	theCheckBox001 = (CheckBox)findViewById(R.id.CheckBox001);
    	theTextView004 = (TextView)findViewById(R.id.TextView004);
    	theEditText001 = (EditText)findViewById(R.id.EditText001);
    	theEditText002 = (EditText)findViewById(R.id.EditText002);
    	
    	// All three views share this listener, and onClick tells them apart by view id.
    	theButton001.setOnClickListener(this);
    	theToggleButton001.setOnClickListener(this);
    	theCheckBox001.setOnClickListener(this);
    	
    	// Must run after the views are looked up, because setToggleButtonState writes into them.
    	startApplication();
    }
	private void startApplication() {
		// The module file is put in place first, so the state read next reflects an installed
		// system.
		checkOverclockModule();
		setToggleButtonState();
	}
	public void onClick(View theView) {
		switch (theView.getId()) {
		case (R.id.ToggleButton001):
			
			toggleButton001Action();
			break;
			
		case (R.id.Button001):

			button001Action();
			break;
			
		case (R.id.CheckBox001):
			
			checkBox001Action();
			break;

		default:
			break;
		}
	}
	private void setToggleButtonState() {
		// The module counts as loaded when the lsmod output contains "overclock" anywhere; each
		// following read is a separate su call.
		if (executeCommandLine("lsmod").contains("overclock")) {
    		this.theButton001.setEnabled(true);
    		this.theToggleButton001.setChecked(true);
    		this.theTextView004.setText(executeCommandLine("cat /proc/overclock/version"));
    		this.theEditText001.setText(executeCommandLine("cat /proc/overclock/max_rate"));
			this.theEditText002.setText(executeCommandLine("cat /proc/overclock/max_vsel"));
		}else{
			this.theButton001.setEnabled(false);
    		this.theToggleButton001.setChecked(false);
		}
	}
	private void button001Action() {
		String private_files_path = getApplicationContext().getFilesDir().getAbsolutePath();
		// shellQuote keeps spaces or quotes in the user's text as one literal echo argument; vsel
		// is written before rate.
		executeCommandLine("echo "+shellQuote(this.theEditText002.getText().toString())+" > /proc/overclock/max_vsel");
		executeCommandLine("echo "+shellQuote(this.theEditText001.getText().toString())+" > /proc/overclock/max_rate");
		if (this.theCheckBox001.isChecked()){
			// write the boot script again, so that it holds the limits being saved
			checkBox001Action();
			// The .orig file marks that the backup was already made, so only the first save copies
			// the stock binary and later saves cannot back up the generated script.
			File backup_file = new File("/system/bin/mot_boot_mode.orig");
			if (!backup_file.exists()){
				// backup original mot_boot_mode
				executeCommandLine("mount -o rw,remount -t yaffs2 /dev/block/mtdblock7 /system");
				executeCommandLine("cp /system/bin/mot_boot_mode /system/bin/mot_boot_mode.bin");
				executeCommandLine("cp /system/bin/mot_boot_mode /system/bin/mot_boot_mode.orig");
				executeCommandLine("chmod 755 /system/bin/mot_boot_mode.bin");
				executeCommandLine("chmod 755 /system/bin/mot_boot_mode.orig");
				executeCommandLine("chown root.shell /system/bin/mot_boot_mode.bin");
				executeCommandLine("chown root.shell /system/bin/mot_boot_mode.orig");
				executeCommandLine("mount -o ro,remount -t yaffs2 /dev/block/mtdblock7 /system");
			}
			// /system is remounted writable only for these steps and set back to read-only at the
			// end.
			executeCommandLine("mount -o rw,remount -t yaffs2 /dev/block/mtdblock7 /system");
			// remove original mot_boot_mode
			executeCommandLine("rm /system/bin/mot_boot_mode");
			// copy the generated mot_boot_mode.test from the app's files directory
			executeCommandLine("cp "+private_files_path+"/mot_boot_mode.test /system/bin/mot_boot_mode");
			executeCommandLine("chmod 755 /system/bin/mot_boot_mode");
			executeCommandLine("chown root.shell /system/bin/mot_boot_mode");
			executeCommandLine("mount -o ro,remount -t yaffs2 /dev/block/mtdblock7 /system");
		}
	}
	private void toggleButton001Action() {
		// By the time onClick runs, isChecked already holds the new toggle state.
		if (this.theToggleButton001.isChecked()) {
			loadOverclockModule();
		} else {
			unloadOverclockModule();
		}
	}
	private void checkBox001Action() {
		// A kallsyms line reads "address T name"; sed strips the " T name" part, leaving the hex
		// address.
		String omap2_addr = executeCommandLine("grep omap2_clk_init_cpufreq_table /proc/kallsyms | sed 's/ T omap2_clk_init_cpufreq_table//'");
		
		String private_files_path = getApplicationContext().getFilesDir().getAbsolutePath();
		// erase existing file
		executeCommandLine("echo '#!/system/bin/sh' > "+private_files_path+"/mot_boot_mode.test");
		// define PATH 
		executeCommandLine("echo 'export PATH=/system/bin:$PATH' >> "+private_files_path+"/mot_boot_mode.test");
		// run original mot_boot_mode
		executeCommandLine("echo '#run the original  binary' >> "+private_files_path+"/mot_boot_mode.test");
		// The script runs the .bin copy of the stock binary through PATH before it loads the
		// module.
		executeCommandLine("echo 'mot_boot_mode.bin' >> "+private_files_path+"/mot_boot_mode.test");
		// load module
		executeCommandLine("echo '#load the overclock module' >> "+private_files_path+"/mot_boot_mode.test");
		// Only the first 8 hex digits are used, which is one 32-bit address. When the grep matched
		// no line, the address is left empty and insmod fails.
		executeCommandLine("echo 'insmod /system/lib/modules/charm-overclock.ko omap2_clk_init_cpufreq_table_addr=0x"+omap2_addr.substring(0, Math.min(8, omap2_addr.length()))+"' >> "+private_files_path+"/mot_boot_mode.test");
		// write max volt
		executeCommandLine("echo "+shellQuote("echo "+shellQuote(this.theEditText002.getText().toString())+" > /proc/overclock/max_vsel")+" >> "+private_files_path+"/mot_boot_mode.test");
		// write max freq
		executeCommandLine("echo "+shellQuote("echo "+shellQuote(this.theEditText001.getText().toString())+" > /proc/overclock/max_rate")+" >> "+private_files_path+"/mot_boot_mode.test");
		// change permissions
		executeCommandLine("chmod 755 "+private_files_path+"/mot_boot_mode.test");
		executeCommandLine("chown root.shell "+private_files_path+"/mot_boot_mode.test");
	}

	private void checkOverclockModule(){
		String private_files_path = getApplicationContext().getFilesDir().getAbsolutePath();
		File module_file = new File("/system/lib/modules/charm-overclock.ko");
		// Nothing is copied when the module already exists at the system path.
		if (!module_file.exists()) {
			int bytes_read = 0;
			// create module file in a local directory for user apps
			InputStream ins = getResources().openRawResource(R.raw.overclock);
			FileOutputStream fos = null;
			try {
				// The buffer is sized from available(), and readFully either fills it completely
				// or throws.
				bytes_read = ins.available();
	            byte[] b = new byte[bytes_read];
	            DataInputStream dis = new DataInputStream(ins);
	            dis.readFully(b);
	            fos = new FileOutputStream(private_files_path+"/charm-overclock.ko");
	            fos.write(b);
	            fos.close();
			} catch (Exception e) {
				Log.e("CharmOverclock", "Command resulted in an Exception: " + e.getMessage());
				// After a failure the user sees a toast, and the shell copy below still runs.
				Toast.makeText(this, e.getMessage()+"   here!!!", Toast.LENGTH_LONG).show();
			} finally {
				try {
					ins.close();
					if (fos != null) fos.close();
				} catch (Exception e) {
				}
			}
			// copy module to /system/lib/modules  - requires r/w partitions remount and superuser permisson, and then (must) remount as read only
			executeCommandLine("mount -o rw,remount -t yaffs2 /dev/block/mtdblock7 /system");
			// The source is the copy just written to the app's files directory, which the root
			// shell can read.
			executeCommandLine("cp "+private_files_path+"/charm-overclock.ko /system/lib/modules/");
			executeCommandLine("chmod 644 /system/lib/modules/charm-overclock.ko");
			executeCommandLine("chown root.root /system/lib/modules/charm-overclock.ko");
			executeCommandLine("mount -o ro,remount -t yaffs2 /dev/block/mtdblock7 /system");
		}
	}
	private void loadOverclockModule(){
		String module_path = "/system/lib/modules/";
		String omap2_addr = executeCommandLine("grep omap2_clk_init_cpufreq_table /proc/kallsyms | sed 's/ T omap2_clk_init_cpufreq_table//'");
		// check if the module is already loaded
		if (!executeCommandLine("lsmod").contains("overclock")){
			// Math.min keeps substring in range: an empty grep result gives an empty address
			// instead of an exception.
			executeCommandLine("insmod "+module_path+"charm-overclock.ko omap2_clk_init_cpufreq_table_addr=0x"+omap2_addr.substring(0, Math.min(8, omap2_addr.length())));
		}
		this.theButton001.setEnabled(true);
		this.theTextView004.setText(executeCommandLine("cat /proc/overclock/version"));
	}
	private void unloadOverclockModule(){
		String module_status = executeCommandLine("lsmod");
		this.theTextView004.setText("---");
		if (module_status.contains("overclock")){
			// rmmod takes the module name "overclock", not the .ko file path.
			executeCommandLine("rmmod overclock");
		}
		this.theButton001.setEnabled(false);
	}

	/**
	 * Each quote is replaced by closing the quote, adding an escaped quote and reopening it, so
	 * it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Every call starts a new su process, so no shell state such as the working directory or
	 * variables carries over between calls.
	 */
	private String executeCommandLine(String command) {
		Process process = null;
		String consoleOutput = "";
		try {
			process = Runtime.getRuntime().exec("su");
			DataOutputStream dOS = new DataOutputStream(process.getOutputStream());
			// The command is written with no trailing newline and stdin is closed, so the shell
			// reads up to EOF and then runs it.
			dOS.writeBytes(command);
			dOS.flush();
			dOS.close();

			InputStream iS = process.getInputStream();
			InputStreamReader iSR = new InputStreamReader(iS);
			BufferedReader bR = new BufferedReader(iSR);
			String line;
			while ((line = bR.readLine()) != null) {
				// Lines are joined with no separator, so "a" and "b" give "ab"; the contains
				// checks on lsmod output still work.
				consoleOutput = consoleOutput + line;
			}
			bR.close();
			iSR.close();
			iS.close();
		} catch (Exception e) {
			Log.e("CharmOverclock", "Command resulted in an Exception: " + e.getMessage());
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		// su could not be started
		if (process == null) {
			// Returns the empty string when su could not be started.
			return consoleOutput;
		}
		try {
			process.waitFor();
		} catch (InterruptedException e) {
		}
		// A nonzero exit code is only logged, and the collected output is returned anyway.
		if (process.exitValue()!=0) {
			Log.e("CharmOverclock", "Command returned error: \n  Exit code: " + process.exitValue());
		}
		process.destroy();
		return consoleOutput;
	}
}
