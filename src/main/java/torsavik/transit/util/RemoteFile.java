/*
 * Keeps a local copy of a gzipped file fetched from a server. Each download call constructs a
 * DownloadTask, which starts itself; on a background thread it either downloads at once or, when
 * checking dates, first compares the server's Last-Modified header with the local file's
 * modification time. Data flows through ProgressStream for percentage reports, then GZIP
 * decompression, into a temporary ".download" file that is renamed to the name plus ".db". After a
 * successful run the check time is stored in shared preferences under "check-" plus the name, and
 * the maxAge variant of download reads it to decide whether to check again. The storage directory
 * is static, so all instances share it once resolved.
 */
package torsavik.transit.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.zip.GZIPInputStream;

/**
 * Fetches a gzipped file from the server and keeps a local copy.
 */
public class RemoteFile {
	/**
	 * Resolved the first time getFile runs: external files directory if mounted, otherwise
	 * internal storage.
	 */
	private static File dir;
	public static String server = "https://files.example/transit/gtfs/";
	
	public static interface Listener {
		public void downloading(RemoteFile file, int percent);
		public void finished(RemoteFile file, boolean updated, Throwable ex);
	}
	
	private class DownloadTask extends AsyncTask<Void, Integer, Throwable> {
		private Listener listener;
		private boolean updated;
		private boolean checkdate;
		
		private class ProgressStream extends BufferedInputStream {
			/**
			 * percent starts at -1 so the first read always reports; total is the Content-Length
			 * and length counts compressed bytes read so far.
			 */
			private int percent = -1, total, length;
			
			private ProgressStream(InputStream in, int size) {
				super(in);
				total = size;
			}
			
			@Override synchronized public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
				int count = super.read(buffer, byteOffset, byteCount);
				if (count > 0) length += count;
				// For example, 512 of 2048 bytes gives 25; the long multiplication avoids int
				// overflow on large files, and a total of 0 reports 100.
				int p2 = total == 0 ? 100 : (int)(length * 100L / total);
				if (percent != p2) downloading(percent = p2);
				
				return count;
			}
		}
		
		/**
		 * Runs on the main thread; listener is not null here because publishProgress is only
		 * called when one is set.
		 */
		@Override protected void onProgressUpdate(Integer... values) {
			listener.downloading(RemoteFile.this, values[0]);
		}
		
		private void downloading(int percent) {
			if (listener != null) publishProgress(percent);
		}
		
		@Override protected Throwable doInBackground(Void... parameters) {
			try {
				// Without checkdate the file is always fetched; with it, remoteModified throws
				// when the header is missing, so the task fails instead of downloading.
				if (!checkdate || remoteModified() > localModified()) {
					download();
					updated = true;
				}
				return null;
			} catch (Throwable ex) {
				return ex;
			}
		}
		
		@Override protected void onPostExecute(Throwable result) {
			// The check time is saved even when no download was needed, restarting the maxAge
			// window; after a failure it is not saved, so the next call checks again.
			if (result == null) {
				SharedPreferences.Editor prefs = getPreferences().edit();
				prefs.putLong("check-" + name, System.currentTimeMillis());
				prefs.commit();
			}
			if (listener != null) listener.finished(RemoteFile.this, updated, result);
		}
		
		private HttpURLConnection getConnection() throws IOException {
			// A random query parameter makes each request distinct so caches return a fresh
			// response.
			URL url = new URL(server + name + ".gz?ignoreCache=" + new Random().nextInt(Integer.MAX_VALUE));
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setReadTimeout(5000);
	        return conn;
		}
		
		private long remoteModified() throws IOException {
			HttpURLConnection conn = getConnection();
			conn.setRequestMethod("HEAD");
			long lmod = conn.getHeaderFieldDate("Last-Modified", 0);
			conn.disconnect();
			// getHeaderFieldDate returns the default 0 when the header is absent or unparsable.
			if (lmod == 0) throw new IOException();
			return lmod;
		}
		
		private void download() throws IOException {
			HttpURLConnection conn = getConnection();
			// Defaults to 0 when the header is absent, which makes progress report 100.
			int contentLength = conn.getHeaderFieldInt("Content-Length", 0);
			
			final GZIPInputStream gzip = new GZIPInputStream(new ProgressStream(conn.getInputStream(), contentLength));
			InputStream in = new BufferedInputStream(gzip);
			File path = getFile();
			// Writing to a temporary file leaves any existing copy intact until the rename.
			File temp = new File(path.getAbsolutePath() + ".download");
			OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
			
			try {
				while (true) {
					int b = in.read();
					if (b == -1) break;
					out.write(b);
				}
			} finally {
				out.close();
				in.close();
				conn.disconnect();
			}
			temp.renameTo(path);
		}
		
		/**
		 * Calling execute here means constructing the task starts it.
		 */
		private DownloadTask(boolean checkdate, Listener listener) {
			this.checkdate = checkdate;
			this.listener = listener;
			execute();
		}
	}
	
	private Context context;
	private String name;
	
	public RemoteFile(Context context, String name) {
		this.context = context;
		this.name = name;
	}
	
	public void download(Listener listener) {
		new DownloadTask(false, listener);
	}
	
	private SharedPreferences getPreferences() {
		// The activity's own preferences file, reachable from any context (the update service's).
		return context.getSharedPreferences("TransportApp", Context.MODE_PRIVATE);
	}
	
	private File getFile() {
		return getFile(context, name + ".db");
	}
	
	public static File getFile(Context context, String name) {
		if (dir == null) {
			// External storage is used only when mounted; any exception falls back to internal
			// storage below.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				try {
					dir = context.getExternalFilesDir(null);
				} catch (Throwable e) {
					// Just in case there are bugs in accessing external directory.
				}
			}
			if (dir == null) dir = context.getFilesDir();
		}
		
		return new File(dir, name);
	}
	
	/**
	 * Downloads the file on a background thread if necessary.
	 * Checks if its up to date and then asynchronously updates on a different
	 * thread if necessary.
	 * @param maxAge Maximum age of local file in milliseconds
	 * @return true if a background thread needs to be launched to check if the file is up to date
	 */
	public boolean download(long maxAge, Listener listener) {
		// For example, with maxAge 3600000 and a last check two hours ago, lastChecked is below
		// threshold and a check starts; a value never stored reads as 0 and always does.
		SharedPreferences prefs = getPreferences();
		long lastChecked = prefs.getLong("check-" + name, 0);
		long now = System.currentTimeMillis();
		long threshold = now - maxAge;
		
		if (lastChecked < threshold) {
			new DownloadTask(true, listener);
			return true;
		}
		
		return false;
	}
	
	public File getLocalFile() {
		File path = getFile();
		return path.exists() ? path : null;
	}
	
	public String getName() {
		return name;
	}
	
	public long localModified() {
		File path = getFile();
		// Returns 0 when the file is absent, so any valid remote date triggers a download.
		return path.exists() ? path.lastModified() : 0;
	}
}
