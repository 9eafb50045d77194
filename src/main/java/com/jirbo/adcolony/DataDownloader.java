/*
 * Downloads a URL with up to three tries, either into memory or into a file. A file download goes
 * to a temporary file, which is checked against an expected lowercase SHA-1 hex digest and then
 * renamed into place. The static download helper runs an instance on the calling thread in memory
 * mode. Other callers build an instance, run it (it is a Runnable, so possibly on another thread),
 * and then read success, timestamp and data. A file download is skipped when the file exists and
 * the server's Last-Modified equals the stored timestamp, or when the server reports no
 * Last-Modified at all.
 */
package com.jirbo.adcolony;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

//// Simple data downloader.

public class DataDownloader implements Runnable
{
	public String url;
	public String filepath;
	/**
	 * Last-Modified value the existing file is known to match, where 0 means unknown; after a file
	 * download it is overwritten with the server's value so callers can store it for the next
	 * check.
	 */
	public long timestamp;
	public String sha1_hash;
	/**
	 * Set only when a download completes or the file is already current; it stays false after
	 * three failed tries, a missing SHA-1 implementation or a failed rename.
	 */
	public boolean success;
	/**
	 * Filled only in memory mode (filepath null); it stays null in file mode or when every try
	 * fails.
	 */
	public byte[] data;
	
	//// Download the data stored at the given URL, and return it as a
	//// byte array. Returns null on failure.
	public static byte[] download(String url)
	{
		// Memory mode with no timestamp or hash; run() executes on this thread, so this call
		// blocks through up to three tries.
		DataDownloader downloader = new DataDownloader(url,null,0,null);
		downloader.run();
		return downloader.data;
	}
	
	public DataDownloader(String url_in,
		String filepath_in,
		long timestamp_in,
		String sha1_hash_in)
	{
		url = url_in;
		filepath = filepath_in;
		timestamp = timestamp_in;
		sha1_hash = sha1_hash_in;
	}
	
	public void run()
	{		
		// The try is the whole loop body: an IOException from any step is caught below, logged and
		// starts the next try; a hash mismatch also moves on via continue, while success and the
		// other failures return.
		for (int tries = 1; tries <= 3; tries++)
		try
		{
			long start_ms = System.currentTimeMillis();
			URLConnection connection = new URL(url).openConnection();
			connection.setReadTimeout(AdColony.timeout_ms);
						
			//// If the download is being saved to a file, perform the appropriate timestamp
			//// checks and abort if the file is already current.
			if (filepath != null)
			{
				File file = new File(filepath);				
				long last_modified = connection.getLastModified();
								
				// When the server reports no date (0), an existing file is always kept, whatever
				// the stored timestamp is.
				if (file.exists() && ((timestamp != 0 && timestamp == last_modified) || 
				    last_modified==0))
				{
					success = true;
					return;
				}
				
				timestamp = connection.getLastModified();
				MessageDigest sha1_calculator = null;
				
				try
				{
					sha1_calculator = MessageDigest.getInstance("SHA1");
				}
				catch (Exception not_likely)
				{
					AdColony.logError(not_likely.toString());
					return;
				}				
				
				// Writing to a uniquely named temp file and renaming only after the hash check
				// keeps a partial or mismatched download from replacing the current file.
				String temp_filepath = filepath + "-" + System.currentTimeMillis() + ".tmp";
				OutputStream out = new FileOutputStream(temp_filepath);
				InputStream in = null;
				try
				{
					in = connection.getInputStream();
					int content_length = connection.getContentLength();
					byte[] buffer = new byte[1024];
					int count = in.read(buffer,0,1024);
								
					while (count != -1)
					{
						// With a known positive length, count is clipped so nothing past it is
						// written: for example, 1500 bytes gives reads of 1024 then 476, and the
						// loop stops at 0. An unknown length (-1) reads to end of stream.
						if (content_length > 0)
						{
							if (count > content_length)
								count = content_length;
						
							content_length -= count;
						}
					
						out.write(buffer,0,count);
						sha1_calculator.update(buffer,0,count);
						count = in.read(buffer,0,1024);					
						if (content_length == 0)
							break;
					}
				}
				catch (IOException err)
				{
					//// Close both and drop the partial file before the next try.
					if (in != null) in.close();
					out.close();
					new File(temp_filepath).delete();
					throw err;
				}
				
				in.close();
				out.flush();
				out.close();
				
				long elapsed_ms = System.currentTimeMillis() - start_ms;
				// Dividing by 100 as a long and then by 10.0 gives seconds with one decimal, for
				// example 2345 ms becomes 23 and then 2.3s.
				AdColony.logInfo("Downloaded " + url + " to " + temp_filepath + " in " +
					((elapsed_ms / 100) / 10.0) + "s");
				
				File temp_file = new File(temp_filepath);
				
				if (sha1_hash != null)
				{
					byte[] digest_bytes = sha1_calculator.digest();
					StringBuilder hash_buffer = new StringBuilder(digest_bytes.length * 2);
						
					for (byte b : digest_bytes)
					{
						// Each byte becomes two lowercase hex digits, high nibble first, so the
						// expected hash must be lowercase to match.
						int left = (b >> 4) & 0xf;
						int right = (b & 0xf);
						
						if (left < 10)
							hash_buffer.append((char) ('0' + left));
						else
							hash_buffer.append((char) ('a' + left - 10));
						
						if (right < 10)
							hash_buffer.append((char) ('0' + right));
						else
							hash_buffer.append((char) ('a' + right - 10));
					}
				
					String current_sha1_hash = hash_buffer.toString();
					if (!current_sha1_hash.equals(sha1_hash))
					{
						AdColony.logError("Incorrect hash.");
						AdColony.logError("  Expected: " + sha1_hash);
						AdColony.logError("  Current:  " + current_sha1_hash);
						
						temp_file.delete();
						// A mismatch counts as a failed try; on the third try the loop ends with
						// success false.
						continue;
					}
				}
				
				// A failed rename ends run without another try and leaves success false.
				if (!temp_file.renameTo(new File(filepath)))
				{
					temp_file.delete();
					AdColony.logError("Error renaming " + temp_filepath + ".");
					return;
				}
				
				AdColony.logDebug("Renamed to " + filepath);
			}
			else //// Download without saving to a file.
			{
				InputStream in = connection.getInputStream();				
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				
				try
				{
					int count = in.read(buffer,0,1024);
					while (count != -1)
					{
						out.write(buffer,0,count);
						count = in.read(buffer,0,1024);
					}
				}
				catch (IOException err)
				{
					in.close();
					throw err;
				}
				
				out.close();
				data = out.toByteArray();
			
				in.close();
				
				long elapsed_ms = System.currentTimeMillis() - start_ms;
				AdColony.logInfo("Downloaded " + url + " in " + ((elapsed_ms / 100) / 10.0) + "s");
			}
			
			success = true;
			return; //// One good download is all we need.
		}
		catch (IOException err)
		{
			AdColony.logError("Download of " + url + " failed:\n" + err.toString());
			// After the third failure the loop ends, leaving success false and data null.
			if (tries == 3)
				break;
			AdColony.logInfo("Trying again (" + (tries + 1) + "/3)");
		}
	}	
}
