/*
 * Keeps the app's ad metadata: it reads cached zone and resource lists from JSON, refreshes them
 * from the server on a background thread, downloads the video, image and resource files they name,
 * and answers queries for a playable video or banner zone. configure must run first, because it
 * stores the app and zone ids, picks data_dir, loads the cache and then starts a refresh. The
 * refresh thread runs runRefresh, which fetches resources, rebuilds zone_info from each zone's
 * JSON, drains the Downloader queue, saves zone.properties and deletes files in data_dir that no
 * queued or recorded path names. Building a VideoInfo or adding a resource already queues its
 * files through the shared Downloader, so data_dir and AdColony.adManager() must be set before any
 * zone object is built.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import com.jirbo.adcolony.JSON.JSArray;
import com.jirbo.adcolony.JSON.JSObject;
import com.jirbo.adcolony.JSON.JSString;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

class AdManager
{
	Activity activity;
	String app_id;
	String app_version = "1.1";
	/**
	 * Zone ids in the order passed to configure; findAdZoneInfo maps slot 1 to index 0.
	 */
	ArrayList<String> zone_ids = new ArrayList<String>();
	/**
	 * Current zones; runRefresh replaces the whole list only when every zone parsed, and a failed
	 * cached load leaves it empty rather than partial.
	 */
	ArrayList<AdZoneInfo> zone_info = new ArrayList<AdZoneInfo>();
	ResourceGroup resources = new ResourceGroup();
	Downloader downloader = new Downloader();
	/**
	 * Video URLs already chosen, shared by every VideoZoneInfo through AdColony.adManager();
	 * chooseVideo and findVideoZoneInfo clear it to start a new round.
	 */
	ArrayList<String> recently_played;
	/**
	 * Always ends with a slash, because file paths are built by appending a bare file name.
	 */
	String data_dir;
	/**
	 * Downloader.downloadAll checks it before taking each item, so setting it stops the loop after
	 * the current download.
	 */
	boolean terminated; // set this when shutting down
	/**
	 * Set by setUpAdColonyFolder; while true, downloadAll drops every pending item and returns
	 * false.
	 */
	boolean storage_full;
	static boolean using_internal_storage;

	AdManager(Activity act)
	{
		activity = act;
		recently_played = new ArrayList<String>();
	}

	/**
	 * ids[0] is the app id and every later entry is a zone id; an empty array throws. The folder
	 * must exist before load builds zone objects, since they take their file paths from data_dir.
	 */
	void configure(String[] ids)
	{
		app_id = ids[0];
		for (int i = 1; i < ids.length; i++)
			zone_ids.add(ids[i]);

		setUpAdColonyFolder();
		load();
		startRefresh();
	}

	void setUpAdColonyFolder()
	{
		// Prefer external storage when it is mounted.
		String storage_state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(storage_state))
		{
			AdColony.logInfo("Storing ADC data externally.");
			data_dir = Environment.getExternalStorageDirectory() + "/.adc/";				
			(new File(data_dir)).mkdirs();
			// Passes the internal .adc folder to Dir.delete when the external folder is used, so
			// only one data folder is kept.
			Dir.delete(new File(activity.getFilesDir().getAbsolutePath() + "/.adc"));
			using_internal_storage = false;
		}
		else
		{
			AdColony.logInfo("Storing ADC data internally.");
			data_dir = activity.getFilesDir().getAbsolutePath() + "/.adc/";

			// Ensure folder exists
			(new File(data_dir)).mkdirs();
			using_internal_storage = true;
		}
		
		// Make sure we have at least 20mb free space on disk.
		StatFs statFs = new StatFs(data_dir);
		long block_size = statFs.getBlockSize();
		long available_blocks = statFs.getAvailableBlocks();
    	long free_space = available_blocks * block_size;
    	// Both factors are already long, so the product can't overflow int; 20971520 is 20 * 1024
    	// * 1024 bytes, which means 5120 free blocks of 4096 bytes.
    	if (free_space < 20971520L)
        {
    		storage_full = true;
    		AdColony.logError("Running out of storage space on device - no new video downloads.");
        }
	}

	public void terminate()
	{
		terminated = true;
	}

	/**
	 * An unknown zone type or any exception empties zone_info, so lookups see no zones until a
	 * refresh succeeds. Resources load even when zones fail, but an empty zone_ids list returns
	 * before either is read.
	 */
	void load()
	{
		try
		{
			// Nothing to load without zone ids.
			if (zone_ids.size() == 0) return;

			AdColony.logDebug("Loading zone.properties");
			JSObject o = JSON.load("zone.properties");
			
			// don't use local metadata if not the current version
			if (! o.getString("version").equals("v1"))
			{
				AdColony.logError("Wrong zone.properties version, aborting load.");
				return;
			}

			JSObject zi = o.get("zone_info");
			for (int i = 0, n = zi.count(); i < n; i++)
			{
				// Zones are built as internal, so properties are used as stored, yet
				// VideoInfo.init still queues each video's files for download.
				JSObject ai = zi.get(i);
				String type = ai.getString("type");
				if (type.equals("video_zone"))
					zone_info.add(new VideoZoneInfo(ai, AdZoneInfo.internal));
				else if (type.equals("banner_zone"))
					zone_info.add(new BannerZoneInfo(ai, AdZoneInfo.internal));
				else
				{
					AdColony.logError("Unrecognized zone type: " + type);
					zone_info.clear();
					return;
				}
			}
		}
		catch (Exception e)
		{
			AdColony.logError("Error loading ADC metadata (zone.properties):\n");
			zone_info.clear();
		}

		try
		{resources.load("resource.properties");}
		catch (Exception e)
		{
			AdColony.logError("Error loading resource.properties\n");
		}
	}
	
	/**
	 * Static and refreshed by every startRefresh call, including one that returns early because a
	 * refresh is already running.
	 */
	static long last_refresh_time_ms = System.currentTimeMillis();
	/**
	 * Read and written only under the downloader lock; it stays true until the background thread
	 * has saved state.
	 */
	volatile boolean refreshing;

	/**
	 * The check and set of refreshing share one lock, so two callers can't both start a thread;
	 * ads_disabled skips the refresh entirely.
	 */
	void startRefresh()
	{
		// Ensure we only talk to the ad server from a single background thread.
		synchronized(downloader)
		{
			last_refresh_time_ms = System.currentTimeMillis();
			if (refreshing || AdColony.ads_disabled) return;
			refreshing = true;
		}

		// Create & start background thread to do all the work.
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				// Catch and report any exceptions on this thread.
				try {runRefresh();}
				catch (Exception e) {AdColony.logError("Error refreshing AdColony\n");}

				// Persist state.
				StateManager.saveState();

				// We set the refresh flag to false on this thread to ensure that all
				// the work is done before any other calls to startRefresh are called.
				synchronized(downloader) {refreshing = false;}
			}
		});
		// Exceptions from runRefresh are logged on the new thread, so saveState and the flag reset
		// still run.
		t.start();
	}
	
	/**
	 * Any early return keeps the previous zone_info, because the new list is assigned only after
	 * every zone's reply parsed.
	 */
	void runRefresh() throws IOException
	{
	    // Make sure we have internet connection.
	  	downloader.downloadAll();
	  	// The first downloadAll drains anything queued by load. Checks are spaced by 0.5 s, 1 s
	  	// and 5 s sleeps, so a missing connection costs about 6.5 s before the refresh gives up.
	  	if (! NetworkStatus.isConnected())
	  	{
	  		// No internet!
	  		try {Thread.sleep(500);} catch (InterruptedException e) {}
	  		if (! NetworkStatus.isConnected())
	  		{
		  		// Still no internet?
		  		try {Thread.sleep(1000);} catch (InterruptedException e) {}
		  		if (! NetworkStatus.isConnected())
		  		{
			  		// *Really* no internet?
			  		try {Thread.sleep(5000);} catch (InterruptedException e) {}
			  		if (! NetworkStatus.isConnected())
			  		{
				  		AdColony.logError("Not connected to network.");
				  		return;
			  		}
		  		}
	  		}
	  	}
		
		// We shouldn't be requesting any ads without zone ids
		if (zone_ids.size() == 0)
	  		{AdColony.logError("No Zone IDs defined."); return;}


		// First make sure we have all the resources.

		String url = AdColony.URLS.resource_json;
		byte[] json_bytes = DataDownloader.download(url);
		// A reply of 10 bytes or fewer counts as no resource list and ends the refresh before any
		// zone request.
		if (json_bytes == null || json_bytes.length <= 10) return;		
		String json = new String(json_bytes);

		JSObject o = JSON.parse(json);
		JSObject resources_data = o.get("resources");

		// Queue them for download.
		queueResources(resources_data);

		// Second make sure we have up to date ads.
		ArrayList<AdZoneInfo> new_ads = new ArrayList<AdZoneInfo>();
		
		// Each zone is requested separately; a null download, null parse or a parse exception
		// abandons the whole refresh.
		for (int i = 0; i < zone_ids.size(); i++)
		{
		    // Formulate the download URL.
	  		String url_str = AdColony.URLS.combined_json +
	  				"&app_version=" + app_version +
	  				"&dev_id=" + AdColony.getDeviceID() +
	  				"&appzid=" + app_id +
	  				"&network_status=" + NetworkStatus.status() +
					"&zid=" + zone_ids.get(i) +
					"&network=" + URLEncoder.encode(AdColony.carrier_name, "UTF-8") +
					"&language=" + AdColony.language;
	  		
	  		// The signed URL replaces the plain one before download.
	  		url_str = URLSigner.sign(url_str, "URL_SIGNING_KEY");

	  		// Download and parse the ad config JSON file.
			json_bytes = DataDownloader.download(url_str);
			if (json_bytes == null) return;
			// Short replies are only logged; parsing still decides whether to return.
			if(json_bytes.length < 10) AdColony.logError("*** Received empty JSON ***");
			json = new String(json_bytes);
			
			o = JSON.parse(json);
			if (o == null) return;
			
			try
			{
				for (int j = 0, n = o.count(); j < n; j++)
				{
					JSObject ai = o.get(j);
					// create_from returns null for inactive zones and unknown types, and those are
					// skipped.
					AdZoneInfo zone_info = AdZoneInfo.create_from(ai);
					if (zone_info != null)
						new_ads.add(zone_info);
				}
			}
			catch (RuntimeException e)
			{
				AdColony.logError("Error parsing zone info:" + e);
				e.printStackTrace();
				return;
			}
		}
		
		// The videos built above already queued their files, which the next downloadAll fetches.
		zone_info = new_ads;

		// Third make sure we have the videos and images.
		downloader.downloadAll();
		
		// Fourth - save the new state of the ad meta data.
		save();

		// Fifth - delete files that aren't being used anymore.
		deleteUnusedFiles();
	}

	/**
	 * Each add either records a file already on disk or queues its download. After the queue
	 * drains the list is saved; any exception, such as a missing key, is logged and the save is
	 * skipped.
	 */
	void queueResources(JSObject resources_data)
	{
		try
		{
			for (int i = 0, n = resources_data.count(); i < n; i++)
			{
				JSObject r = resources_data.get(i);
				String key = r.get("key").toString();
				String url = r.get("location").toString();
				resources.add(key, url);
			}

			// Download all the resources (skin files)
			downloader.downloadAll();

			// Once isReady finds a missing file, add queues every later resource even if present;
			// clearing the flag here lets the next refresh trust the disk again.
			resources.missing_resources = false; // now we're not missing them
			AdColony.logDebug("Saving resource.properties");
			resources.save("resource.properties");
		}
		catch (Exception e)
		{
			AdColony.logError("Error queuing resources:\n" + e);
		}
	}

	/**
	 * Keeps hidden files, adc.txt and any path in downloader.filenames; filenames is never cleared
	 * here, so paths named earlier in this process are kept too, and everything else in data_dir
	 * is deleted.
	 */
	void deleteUnusedFiles()
	{
		// For each file in our data folder:
		String[] filenames = (new File(data_dir)).list();
		if (filenames == null) return;
		for (String f : filenames)
		{
			// Hidden files are ignored.
			if (f.charAt(0) == '.') continue;
			
			// State file.
			if (f.equals("adc.txt")) continue;

			// Prepend the file path.
			f = data_dir + f;

			// If the downloader is not currently aware of this file,
			// then we'll delete it.
			if (! downloader.filenames.contains(f))
			{
				AdColony.logInfo("Deleting unused file: " + f);
				(new File(f)).delete();
			}
		}
	}

	/**
	 * Writes version v1 so load accepts the file back; VideoZoneInfo.toJSObject adds each zone's
	 * videos array before it is stored.
	 */
	void save()
	{
		try
		{
			AdColony.logDebug("Saving zone.properties");
			JSObject o = new JSObject();
			o.set("version", "v1");
			JSArray zi = new JSArray();
			o.set("zone_info", zi);
			
			for (AdZoneInfo ai : zone_info)
				zi.add(ai.toJSObject());
			
			o.save("zone.properties");
		}
		catch (Exception e)
		{
			AdColony.logError("Error saving zone.properties.");
		}
	}

	/**
	 * The first zone with this id decides: if it is not a video zone the search stops with null
	 * rather than looking further.
	 */
	public VideoZoneInfo findVideoZoneInfo(String zone_id)
	{
		for (AdZoneInfo ai : zone_info)
			if (ai.zone().equals(zone_id))
			{
				if (ai.type().equals("video_zone"))
					return (VideoZoneInfo) ai;
				else
				{
					AdColony.logError("Zone " + zone_id + " exists but is not a video zone.");
					return null;
				}					
			}
		
		AdColony.logError("No such zone: " + zone_id);
		return null;
	}
	
	/**
	 * True when any video zone has at least one video whose files, resources and play cap pass
	 * isReady.
	 */
	boolean isVideoAvailable()
	{
		for (AdZoneInfo ai : zone_info)
		{
			if (!ai.type().equals("video_zone"))
				continue;

			VideoZoneInfo vzi = (VideoZoneInfo) ai;
			for (VideoInfo vi : vzi.videos)
				if (vi.isReady())
					return true;
		}

		return false;
	}
	
	/**
	 * The first pass prefers a zone with a ready video not yet in recently_played.
	 */
	public VideoZoneInfo findVideoZoneInfo()
	{
		// If at first you don't succeed...
		for (AdZoneInfo ai : zone_info)
		{
			if (ai.type().equals("video_zone"))
			{
				VideoZoneInfo vzi = (VideoZoneInfo)ai;
				if(vzi.hasLessRecentlyPlayedVideos())
				{
					return vzi;
				}
			}
		}
		
		// ... clear the [recently_played] list and try again.
		recently_played.clear();
		// After the clear every ready video counts as unplayed, so this pass finds any zone with a
		// ready video.
		for (AdZoneInfo ai : zone_info)
		{
			if (ai.type().equals("video_zone"))
			{
				VideoZoneInfo vzi = (VideoZoneInfo)ai;
				if(vzi.hasLessRecentlyPlayedVideos())
				{
					return vzi;
				}
			}
		}
		
		AdColony.logError("No video ads are currently available.");
		return null;
	}

	/**
	 * slot_index is 1-based; with zone_ids [a, b], slot 2 looks up zone b. Stack traces are
	 * printed for diagnosis without throwing.
	 */
	public AdZoneInfo findAdZoneInfo(int slot_index, String type)
	{
		if (slot_index < 1 || slot_index > zone_ids.size())
		{
			AdColony.logError("Invalid slot index " + slot_index);
			(new RuntimeException()).printStackTrace();
			return null;
		}

		String zone_id = zone_ids.get(slot_index - 1);
		for (AdZoneInfo ai : zone_info)
			if (ai.zone().equals(zone_id))
			{
				if (ai.type().equals(type))
					return ai;
				else
				{
					AdColony.logError("Slot " + slot_index + " is not of type " + type + ".");
					(new RuntimeException()).printStackTrace();
					return null;					
				}					
			}

		AdColony.logError("No ad for zone " + zone_id + " is currently available.");
		return null;
	}

	/**
	 * A null zone_id matches any banner zone; otherwise the first banner zone with that id is
	 * returned.
	 */
	public BannerZoneInfo findBannerZoneInfo(String zone_id)
	{
		for (AdZoneInfo ai : zone_info)
			if (ai.type().equals("banner_zone") && (zone_id == null || ai.zone().equals(zone_id)))
			{
				return (BannerZoneInfo) ai;
			}

		AdColony.logError("No banner ads are currently available.");
		return null;
	}
	
	/**
	 * Zero-padded fields in Locale.US make plain string comparison follow date order, which
	 * expired and V4VCAvailable rely on.
	 */
	static String todaysDate()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		return format.format(new Date());
	}
	
	/**
	 * pending_items is the lock for both collections, since the refresh thread takes items while
	 * other code queues them.
	 */
	class Downloader
	{
		HashSet<String> filenames = new HashSet<String>();
		ArrayList<Item> pending_items = new ArrayList<Item>();
		
		/**
		 * sha1_hash is null for resources; the path is also recorded so deleteUnusedFiles keeps
		 * it.
		 */
		void queue(String url, String filepath, String sha1_hash)
		{
			synchronized(pending_items)
			{
				pending_items.add(new Item(url, filepath, sha1_hash));
				filenames.add(filepath);
			}
		}

		void addFilename(String filepath)
		{
			// This method allows us to record the presence of
			// files that we *did not* download.
			
			synchronized(pending_items)
				{filenames.add(filepath);}
		}
		
		/**
		 * Items are taken one at a time under the lock but downloaded outside it, so items queued
		 * meanwhile are picked up by the same loop. Returns true only when every item taken
		 * succeeded; a full disk or terminate gives false.
		 */
		public boolean downloadAll()
		{
			boolean success = true;
			while (! terminated)
			{
				Item i;
				synchronized(pending_items)
				{
					if (storage_full)
					{
						// If we've run out of space, we just want to give up.
						pending_items.clear();
						return false;
					}
					
					if (pending_items.size() == 0)
						return success;
					i = pending_items.remove(0);
				}
				
				// The per-path timestamp from StateManager is passed to DataDownloader and
				// replaced only when the download succeeds.
				long timestamp = StateManager.getTimestamp(i.filepath);
				DataDownloader dd = new DataDownloader(i.url, i.filepath, timestamp, i.sha1_hash);
				dd.run();
				if (dd.success)
					StateManager.setTimestamp(i.filepath, dd.timestamp);
				else
					success = false;
			}
			// Reached only when terminated is set.
			return false;
		}
		
		class Item
		{
			String url;
			String filepath;
			String sha1_hash;
			Item(String u, String f, String s)
				{url = u; filepath = f; sha1_hash = s;}
		}
	}
	
	
	/**
	 * internal means properties came from zone.properties and are kept as is; external means
	 * server JSON, from which only the needed keys are copied.
	 */
	static abstract class AdZoneInfo
	{
		static final int external = 0;
		static final int internal = 1;
		JSObject properties;
		
		/**
		 * A missing active key counts as active; any value other than YES returns null, as does a
		 * type other than fullscreen-video or stable-banner.
		 */
		static AdZoneInfo create_from(JSObject ai)
		{
			// If zone not active - don't add
			if (ai.contains("active") && !ai.get("active").toString().equals("YES")) return null;

			// Otherwise determine which type this is and
			// construct an appropriate object.
			String type = ai.get("type").toString();
			if (type.equals("fullscreen-video"))
			{
				AdColony.logInfo("Received video zone info.");
				return new VideoZoneInfo(ai, external);
			}
			
			if (type.equals("stable-banner"))
			{
				AdColony.logInfo("Received banner zone info.");
				return new BannerZoneInfo(ai, external);
			}

			return null;
		}

		AdZoneInfo(JSObject o, int source)
		{
			if(source == internal)
				properties = o;
			else  // external
			{
				// Here we choose which properties we might possibly need.
				properties = new JSObject();
				properties.set("zone", o.get("zone").toString());
				
				JSObject active = o.get("active");
				// Every value except NO is stored as YES.
				if(active != null && active.toString().equals("NO"))
					properties.set("active", new JSString("NO"));
				else
					properties.set("active", new JSString("YES"));
			}
		}
		
		/**
		 * For external zones the base constructor doesn't set type; each subclass sets it, so
		 * type() depends on the subclass constructor having run.
		 */
		String zone() {return properties.getString("zone");}
		String type() {return properties.getString("type");}

		JSObject toJSObject() {return properties;}
		public String toString() {return properties.toString();}
	}


	static class BannerZoneInfo extends AdZoneInfo
	{
		/**
		 * External zones copy display-url and reload-period under the names url and reload_period
		 * used by the cached form.
		 */
		BannerZoneInfo(JSObject o, int source)
		{
			super(o, source);
			
			if (source == external)
			{
				properties.set("type", "banner_zone");
				properties.set("url", o.get("display-url").toString());
				properties.set("reload_period", o.get("reload-period").toString());
			}
		}
		
		String url() {return properties.getString("url");}
	}

	// Contains data for one of the videos that might play.
	static class VideoInfo
	{
		/**
		 * Same values as AdZoneInfo's constants, kept separate for the video constructor.
		 */
		static final int external = 0;
		static final int internal = 1;
		
		/**
		 * Not stored in properties; init recomputes both paths from the URLs each time a VideoInfo
		 * is built.
		 */
		String video_filepath;
		String image_filepath;

		JSObject properties;
		VideoZoneInfo zone;
		
		/**
		 * External data is copied under renamed keys, with tracking URLs and expiration only when
		 * present. Both branches call init, so building a VideoInfo always queues its video and
		 * image downloads.
		 */
		VideoInfo(VideoZoneInfo ai, JSObject o, int source)
		{
			zone = ai;
			properties = new JSObject();

			if(source == external)
			{
				properties.set("video_url", o.get("url").toString());
				properties.set("image_url", o.get("image").toString());
				properties.set("info_link", o.get("sponserpage").toString());
				properties.set("download_link", o.get("appstorelink").toString());
				JSObject ext_tracking_urls = o.get("ext_tracking_urls");
				if (ext_tracking_urls != null)
				{
					properties.set("ext_tracking_start", ext_tracking_urls.get("start"));
					properties.set("ext_tracking_impression", ext_tracking_urls.get("impression"));
					properties.set("ext_tracking_download", ext_tracking_urls.get("click1"));
					properties.set("ext_tracking_info", ext_tracking_urls.get("click2"));
				}
				properties.set("ad_id", o.get("adid").toString());
				properties.set("video_id", o.get("videoid").toString());
				properties.set("video_hash", o.get("vidhash").toString());
				properties.set("image_hash", o.get("imghash").toString());
				
				if (o.contains("expirationdate"))
					properties.set("expiration", o.get("expirationdate").toString());
	
				init();
			}
			else
			{
				properties = o; 
				init();
			}
		}
		
		/**
		 * The file name is the text after the last slash, e.g. a URL ending in /clips/a.mp4 gives
		 * data_dir + a.mp4, so two URLs with the same final name share one path. A URL ending in a
		 * slash throws.
		 */
		void init()
		{
			String video_url = properties.getString("video_url");
			String image_url = properties.getString("image_url");
			String video_hash = properties.getString("video_hash");
			String image_hash = properties.getString("image_hash");

			String data_dir = AdColony.adManager().data_dir;
			
			// Ensure video_url is not e.g. blank or pointing to a folder.
			String fn = video_url.substring(video_url.lastIndexOf('/') + 1);
			if (fn.length() == 0)
				throw new RuntimeException("No filename in URL: " + video_url);
			video_filepath = data_dir + fn;
			
			// Ensure image_url is not e.g. blank or pointing to a folder.
			fn = image_url.substring(image_url.lastIndexOf('/') + 1);
			if (fn.length() == 0)
				throw new RuntimeException("No filename in URL: " + image_url);
			image_filepath = data_dir + fn;

			AdColony.adManager().downloader.queue(video_url, video_filepath, video_hash);
			AdColony.adManager().downloader.queue(image_url, image_filepath, image_hash);
		}

		String adID() {return properties.getString("ad_id");}
		String videoID() {return properties.getString("video_id");}
		String videoURL() {return properties.getString("video_url");}
		String infoLink() {return properties.getString("info_link");}
		String downloadLink() {return properties.getString("download_link");}
		/**
		 * 0000-00-00 means no expiry; otherwise the first 10 characters are kept, so a shorter
		 * stored value throws.
		 */
		String expiration() {return ! properties.contains("expiration") ? "0000-00-00" : properties.getString("expiration").substring(0, 10);}

		boolean expired()
		{
			String d = expiration();
			// Expired only when strictly before today, so a video expiring today still plays.
			return d.equals("0000-00-00") ? false : d.compareTo(AdManager.todaysDate()) < 0;
		}
		
		/**
		 * All eight button resources and both files must be on disk. A negative max_plays disables
		 * the cap; with max_plays 3 and three plays counted, the video is not ready.
		 */
		boolean isReady()
		{
			if (expired()) return false;

			ResourceGroup g = AdColony.adManager().resources;
			if (! g.isReady("info-icon-normal")) return false;
			if (! g.isReady("info-icon-pushed")) return false;
			if (! g.isReady("buy-icon-normal")) return false;
			if (! g.isReady("buy-icon-pushed")) return false;
			if (! g.isReady("replay-icon-normal")) return false;
			if (! g.isReady("replay-icon-pushed")) return false;
			if (! g.isReady("continue-icon-normal")) return false;
			if (! g.isReady("continue-icon-pushed")) return false;

			// don't show if reached max plays
			if ( zone.getMaxPlays() >= 0 && zone.getCurPlays() >= zone.getMaxPlays())
				return false;

			return 
				(new File(video_filepath)).exists() &&
				(new File(image_filepath)).exists();				
		}

		boolean hasVideoURL(String URL)
			{return properties.getString("video_url").equals(URL);}

		boolean hasImageURL(String URL)
			{return properties.getString("image_url").equals(URL);}

		JSObject toJSObject() {return properties;}
		public String toString() {return properties.toString();}
	}

	static class VideoZoneInfo extends AdZoneInfo
	{
		ArrayList<VideoInfo> videos;
		
		public VideoZoneInfo(JSObject o, int source)
		{
			super(o, source);
			videos = new ArrayList<VideoInfo>(4);
			zone();
			
			if(source == external)
			{
				properties.set("type", "video_zone");
				
				if (o.contains("uses_virtual_currency") &&
					o.contains("vc_playcap") &&
					o.contains("vc_reward_name") &&
					o.contains("vc_reward_amount"))
				{
					properties.set("uses_virtual_currency", o.get("uses_virtual_currency"));
					properties.set("vc_playcap", o.get("vc_playcap"));
					properties.set("vc_reward_name", o.get("vc_reward_name"));
					properties.set("vc_reward_amount", o.get("vc_reward_amount"));
					
					if (o.contains("vc_client_side"))
						properties.set("vc_client_side", o.get("vc_client_side"));
				}
				
				
				// zone_play_queue maps each ad id to its positions, e.g. A:[0,2], B:[1] gives
				// top_index 2 and the playlist A, B, A; an unused position stays null.
				JSObject zone_play_queue = o.get("zone_play_queue");
				if (zone_play_queue != null)
				{
					// Find top index.
					int top_index = 0;
					Iterator<String> keys = zone_play_queue.keys().iterator();
					while (keys.hasNext())
					{
						String k = keys.next();
						JSObject leaf = zone_play_queue.get(k);
						for (int i = 0; i < leaf.count(); i++)
						{	
							int index = leaf.get(i).toInt();
							if (index > top_index)
								top_index = index;
						}
					}
					
					// Create String array and populate.
					String[] ordered_ids = new String[top_index + 1];
					keys = zone_play_queue.keys().iterator();
					while (keys.hasNext())
					{
						String k = keys.next();
						JSObject leaf = zone_play_queue.get(k);
						for (int i = 0; i < leaf.count(); i++)
						{	
							int index = leaf.get(i).toInt();
							ordered_ids[index] = k;
						}
					}
					
					JSArray ordered_ids_array = new JSArray();
					for (String ad_id : ordered_ids)
						ordered_ids_array.add(ad_id);
					properties.set("playlist", ordered_ids_array);
				}
				
				// frequency and interval are stored as strings and read back through getInt.
				JSObject settings = o.get("data");
				
				// Update state and limit information:
				//   max_plays = video frequency
				//   max_interval = frequency interval
				properties.set("max_plays", settings.get("frequency").toString());
				properties.set("max_interval", settings.get("interval").toString());
				properties.set("allow_rotation", settings.get("allow_rotation"));
				
				// The video campaign list sits at campaign[0][0]; each entry becomes one
				// VideoInfo.
				JSObject campaigns = settings.get("campaign");
				campaigns = campaigns.get(0);
				JSObject video_campaigns = campaigns.get(0);
				
				// Compile list of videos for this zone
				for (int j = 0; j < video_campaigns.count(); j++)
				{
					JSObject campaign = video_campaigns.get(j);
					videos.add(new VideoInfo(this, campaign, VideoInfo.external));
				}
			}
			else // source = internal:
			{
				// videos is the array written by toJSObject when the zone was saved.
				JSObject videos_data = properties.get("videos");
				
				for (int i = 0, n = videos_data.count(); i < n; i++)
				{
					JSObject video_data = videos_data.get(i);
					videos.add(new VideoInfo(this,video_data,VideoInfo.internal));
				}
			}
		}

		// True when the zone's settings do not allow rotation.
		boolean disallowsRotation()
		{
			JSObject allow_rotation_value = properties.get("allow_rotation");
			// A zone without allow_rotation allows rotation; any stored value other than YES
			// disallows it.
			return allow_rotation_value != null && !allow_rotation_value.toString().equals("YES");
		}

		// Negative play cap => always available.
		// Not played today => available.
		// Otherwise available while today's plays are below the cap.
		boolean V4VCAvailable()
		{
			// With vc_playcap 3, two plays today gives true and three gives false; a last play on
			// another day gives true whatever the count.
			if (! usesVirtualCurrency()) return false;
			if (vcPlaycap() < 0) return true;
			if (! getLastVCPlayDate().equals(AdManager.todaysDate())) return true;
			AdColony.logDebug("CUR PLAYS:" + getCurVCPlays() + " DAILY MAX:" + vcPlaycap());
			return getCurVCPlays() < vcPlaycap();
		}
		
		/**
		 * A new day restarts the count at 1 and records today; otherwise today's count goes up by
		 * one.
		 */
		void awardVirtualCurrency()
		{
			if (! getLastVCPlayDate().equals(AdManager.todaysDate()))
			{
				setLastVCPlayDate(AdManager.todaysDate());
				setCurVCPlays(1);
			}
			else setCurVCPlays(getCurVCPlays() + 1);
		}
		
		/**
		 * Missing keys fall back to NO, undefined and 0.
		 */
		boolean usesVirtualCurrency() {return properties.getString("uses_virtual_currency", "NO").equals("YES");}
		boolean clientSideVC() {return properties.getString("vc_client_side", "NO").equals("YES");}
		String vcRewardName()  {return properties.getString("vc_reward_name", "undefined");}
		int vcRewardAmount() {return properties.getInt("vc_reward_amount", 0);}
		int vcPlaycap()  {return properties.getInt("vc_playcap", 0);}
		
		String getLastVCPlayDate() {return StateManager.getLastVCPlayDate(zone());}
		void setLastVCPlayDate(String d) {StateManager.setLastVCPlayDate(zone(), d);}
		int getCurVCPlays() {return StateManager.getCurVCPlays(zone());}
		void setCurVCPlays(int cur_vc_plays) {StateManager.setCurVCPlays(zone(), cur_vc_plays);}

		/**
		 * A missing max_plays gives 0, so with no plays counted isReady already fails the cap.
		 */
		int getMaxPlays() {return properties.getInt("max_plays", 0);}
		int getMaxInterval() {return properties.getInt("max_interval", 0);}
		int getCurPlays() {return StateManager.getCurPlays(zone());}
		int getCurInterval() {return StateManager.getCurInterval(zone());}
		void setCurPlays(int cur_plays) {StateManager.setCurPlays(zone(), cur_plays);}
		void setCurInterval(int cur_interval) {StateManager.setCurInterval(zone(), cur_interval);}
		
		/**
		 * The counter cycles 0 to max_interval and only 0 allows a play. With max_interval 2 it
		 * goes 0, 1, 2, then wraps to 0, so one request in three plays; with 0 every request
		 * plays.
		 */
		boolean updateCurInterval()
		{
			// Call this when requesting for a video play.
			// Returning true means that we go ahead play video.
			// Otherwise we shouldn't.
			int cur_interval = getCurInterval();
			boolean should_play = (cur_interval == 0);
			int max_interval = getMaxInterval();
			if (++cur_interval > max_interval)
				cur_interval = 0;
			setCurInterval(cur_interval);
			return should_play;
		}
		
		/**
		 * True when some ready video is not in the shared recently_played list.
		 */
		public boolean hasLessRecentlyPlayedVideos()
		{
			ArrayList<String> recently_played = AdColony.adManager().recently_played;
			
			for (VideoInfo vi : videos)
			{
				if (! recently_played.contains(vi.videoURL()) && vi.isReady())
					return true;
			}
			
			return false;
		}

		/**
		 * The playlist is tried first, then ready videos not yet played, then any ready video
		 * after clearing recently_played. The playlist index advances even when its ad isn't
		 * ready, so the next call moves on to the next entry.
		 */
		public VideoInfo chooseVideo()
		{
			ArrayList<String> recently_played = AdColony.adManager().recently_played;
			JSArray ids_array = (JSArray) properties.get("playlist");
			int index = StateManager.getPlaylistIndex(zone());

			if (ids_array != null && ids_array.count() > 0)
			{
				// Wraps the saved index, e.g. index 3 in a 3-entry playlist becomes 0.
				if (index >= ids_array.count()) index = 0;
				String ad_id = ids_array.getString(index, "error");
				index++;
				StateManager.setPlaylistIndex(zone(), index);
				for (VideoInfo vi : videos)
				{
					if (vi.adID().equals(ad_id) && vi.isReady())
					{
						// A playlist hit resets recently_played to just this video.
						recently_played.clear();
						recently_played.add(vi.videoURL());
						return vi;
					}
				}
			}
			
			// First we check for completely new ads.
			for (VideoInfo vi : videos)
			{
				if (! recently_played.contains(vi.videoURL()) && vi.isReady())
				{
					recently_played.add(vi.videoURL());
					return vi;
				}
			}
			
			// If we looked through the whole list and didn't find a new ad,
			// clear the list and see if there is an old ad.
			recently_played.clear();
			
			for (VideoInfo vi : videos)
			{
				if (vi.isReady())
				{
					recently_played.add(vi.videoURL());
					return vi;
				}
			}

			// Nothing ready to play.
			AdColony.logError("No ad for zone " + zone() + " is currently available.");
			return null;
		}
		
		/**
		 * Rebuilds the videos array on every call and stores it in properties, so the saved form
		 * carries what the internal constructor path reads.
		 */
		@Override
		JSObject toJSObject()
		{
			JSArray video_data = new JSArray();
			properties.set("videos", video_data);
			for (VideoInfo vi : videos)
				video_data.add(vi.toJSObject());
			return properties;
		}
	}

	/**
	 * The file path is data_dir plus the URL's last segment, so data_dir must be set before
	 * construction.
	 */
	static class Resource
	{
		JSObject properties;
		Resource(String key, String url)
		{
			properties = new JSObject();
			properties.set("key", key);
			properties.set("url", url);
			properties.set("filepath", AdColony.adManager().data_dir + url.substring(url.lastIndexOf('/') + 1));
		}
		
		/**
		 * Used for cached entries, whose stored filepath is kept as is.
		 */
		Resource(JSObject o) {properties = o;}
		
		String key() {return properties.getString("key");}
		String url() {return properties.getString("url");}
		String filepath() {return properties.get("filepath").toString();}
		
		JSObject toJSObject() {return properties;}
		
		Bitmap bitmap()
		{
			return BitmapFactory.decodeFile(filepath());
		}
	}
	
	class ResourceGroup
	{
		HashMap<String,Resource> resources = new HashMap<String,Resource>();
		boolean missing_resources;

		boolean contains(String key)
			{return resources.containsKey(key);}
		
		/**
		 * A known key whose file is absent sets missing_resources, and nothing in this class
		 * clears it.
		 */
		boolean isReady(String key)
		{
			Resource r = resources.get(key);
			if (r == null) return false;
			boolean exists = (new File(r.filepath())).exists();
			if (! exists)
				missing_resources = true;
			return exists;
		}
		
		Resource get(String key)
			{return resources.get(key);}
		
		void add(String key, String url)
		{
			Resource r = new Resource(key, url);
			resources.put(key,r);
			// A present file is only recorded so it survives deleteUnusedFiles; otherwise, or once
			// any resource was missing, the file is queued with no hash.
			if (isReady(key) && ! missing_resources)
				downloader.addFilename(r.filepath());
			else downloader.queue(url, r.filepath(), null);
		}
		
		/**
		 * Written as an array of each resource's properties, the form load reads back with count
		 * and get.
		 */
		void save(String filename) throws IOException
		{
			JSArray o = new JSArray();
			for (Resource r : resources.values())
				o.add(r.toJSObject());
			o.save(filename);
		}
		
		/**
		 * An exception partway keeps the resources read before it and only logs the error.
		 */
		void load(String filename)
		{
			try
			{
				JSObject o = JSON.load(filename);
				for (int i = 0, n = o.count(); i < n; i++)
				{
					Resource r = new Resource(o.get(i));
					resources.put(r.key(), r);
				}
			}
			catch (Exception e)
			{
				AdColony.logError("Error loading " + filename + ":\n" + e);
			}
		}
	}

}
