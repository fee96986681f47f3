/*
 * Runs the system ping command against one host and turns each output line into a message for a
 * Handler. The background thread copies ping's lines into an in-memory pipe and calls
 * publishProgress. onProgressUpdate then reads the pipe on the UI thread and sends arg1 as the
 * reply time in ms, 0 for an unreachable host, or -1 for any other line. Lines read while no
 * handler is set are dropped. stop kills the process and cancels the task.
 */
package com.ixderia.iroad;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

class PingTask extends AsyncTask<String, Void, Void>{
	
	private String CLASS_NAME = "PingTask";
	/**
	 * Set and later cleared by doInBackground when ping ends, while stop reads it from another
	 * thread.
	 */
	Process process;
	Handler sendHandler;
	PipedOutputStream outputStream;
	PipedInputStream inputStream;
	LineNumberReader reader;
	
	@Override
	protected void onPreExecute() {
		// The pipe joins the two threads: the worker writes to outputStream, and the UI thread
		// reads the connected inputStream through reader. If connecting fails, the task cancels
		// itself.
		outputStream = new PipedOutputStream();
		try {
			inputStream = new PipedInputStream(outputStream);
			reader = new LineNumberReader(new InputStreamReader(inputStream));
		} catch (IOException e) {
			e.printStackTrace();
			this.cancel(true);
		}
	}
	
	public void stop(){
		// Copied first because doInBackground may set the field to null at any moment. Messages
		// built in onProgressUpdate keep what at 0, so removeMessages(0) drops queued replies that
		// have not been handled yet.
		Process p = process;
		if(sendHandler != null){
			sendHandler.removeMessages(0);
		}
		if(p != null){
			p.destroy();
		}
		this.cancel(true);
	}
	
	public void setHandler(Handler handler){
		sendHandler = handler;
	}

	@Override
	protected Void doInBackground(String... params) {

		try {

			// "-i 5" waits five seconds between pings; only params[0] is used as the host.
			process = Runtime.getRuntime().exec(new String[] {"/system/bin/ping", "-i", "5", params[0]});

			try {
				InputStream in = process.getInputStream();
				OutputStream out = process.getOutputStream();

				BufferedReader lines = new BufferedReader(new InputStreamReader(in));
				String line;
				// Ends when ping exits or is destroyed. Each whole line triggers one parse on the UI
				// thread, so its readLine never waits there for the rest of a line.
				while ((line = lines.readLine()) != null) {
					// The newline that readLine removed is put back, so the UI side can split the
					// pipe into lines again.
					outputStream.write((line + "\n").getBytes());

					publishProgress();
				}
				LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] CLOSED!!");
				if(out != null){
					out.close();
				}
				if(in != null){
					in.close();
				}
				if(outputStream != null) {
					outputStream.close();
				}
				if(inputStream != null) {
					inputStream.close();
				}
			} finally {
				process.destroy();
				process = null;
			}   
		} catch (IOException e) {
			e.printStackTrace();
		}   

		return null;
	}
	
	  @Override
	    protected void onProgressUpdate(Void... values) {
	        try {
	    				
				while (reader.ready()) {
					int ret = -1;
					String str = reader.readLine();
					LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + str + "\n" + str.indexOf("time") + "\n" + str.indexOf("ms"));
					if(str.indexOf("time=") >= 0) {
						// For "time=12.3 ms", +5 skips "time=" and -1 drops the space before the
						// "ms" that follows it, giving "12.3", which is truncated to 12. A reply
						// under 1 ms counts as 1, as 0 means "Unreachable". Other lines keep -1.
						int index_start = str.indexOf("time=") + 5;
						int index_end = str.indexOf("ms", index_start) - 1;
						if(index_end > index_start)
							ret = Math.max(1, (int)Float.parseFloat(str.substring(index_start, index_end)));
						LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] " + ret);
					}
					// Checked after the time parse, so an "Unreachable" line always reports 0.
					if(str.contains("Unreachable")) {
						ret = 0;
					}
					if(sendHandler != null){
						Message msg = new Message();
						msg.arg1 = ret;

						sendHandler.sendMessage(msg);
					}
				}
			} catch (IOException e) {							
				e.printStackTrace();
			}	          

	    }
	
}
