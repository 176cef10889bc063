/*
 * Keeps a local folder of unpacked "more games" content in step with a remote zip archive, on a
 * low-priority background thread that the caller starts. run() first fetches a small hash file
 * stored next to the archive and compares it with the hash kept in the cache folder. Only when
 * they differ does it download the archive, check its MD5 against that hash, empty the folder,
 * unpack every file entry into it and write the new hash. A failure ends the run early with a
 * warning and leaves whatever is already on disk.
 */
package com.hg.framework;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MoreGamesCacheUpdater extends Thread {

	private final String url;
	private boolean mEnableDebugLogs;
	
	private File mCacheDirectory;
	
	public MoreGamesCacheUpdater(String moduleIdentifier, boolean enableDebugLogs, String url, File cacheDirectory) {
		// Minimum priority keeps the download and unpack from competing with the app's other
		// threads; the constructor does not start the thread.
		setPriority(Thread.MIN_PRIORITY);
		this.url = url;
		this.mEnableDebugLogs = enableDebugLogs;
		this.mCacheDirectory = cacheDirectory;
	}
	
	@Override
	public void run() {
		if (mEnableDebugLogs) {
		    FrameworkWrapper.logDebug("MoreGamesBackendRichMoreGames: Start downloading " + url);
		}
		// The hash URL is the archive URL lowercased, with every ".zip" turned into ".md5", so a
		// path ending in "Cache.ZIP" becomes "cache.md5". The archive itself is later fetched with
		// its original casing.
		byte[] newHash = download(url.toLowerCase(Locale.US).replace(".zip", ".md5"));
		if (newHash == null) {
		    FrameworkWrapper.logWarning("MoreGamesBackendRichMoreGames: Failed to load moregames md5 hash.");
		    return;
		}
		// Lowercasing and trimming match getCachedHash and computeMd5, so a trailing newline or
		// uppercase hex in the remote file still compares equal.
		String hashText = new String(newHash).toLowerCase(Locale.US).trim();
		String existingHash = getCachedHash();
		if (hashText.equals(existingHash)) {
		    if (mEnableDebugLogs) {
		        FrameworkWrapper.logDebug("MoreGamesBackendRichMoreGames: MoreGames hash is up to date.");
		    }
		    return;
		}
		byte[] cachedZip = download(url);
		if (cachedZip == null) {
		    FrameworkWrapper.logWarning("MoreGamesBackendRichMoreGames: Failed to load moregames cache.");
		    return;
		}
		String md5 = computeMd5(cachedZip);
		md5 = md5.toLowerCase(Locale.US).trim();
		// The archive is checked against the hash fetched earlier before anything on disk is
		// touched, so a truncated or mismatched download leaves the old cache intact.
		if (!hashText.equals(md5)) {
		    FrameworkWrapper.logWarning("MoreGamesBackendRichMoreGames: Hash failed. Has " + md5 + ", expected: " + hashText);
		    return;
		}
		
		// delete old files
		if (mCacheDirectory.exists()) {
		    // Only the folder's direct children are deleted before the folder itself.
		    for (File file : mCacheDirectory.listFiles()) {
		        file.delete();
		    }
		    mCacheDirectory.delete();
		}
		mCacheDirectory.mkdirs();
		
		// unpack new cache
		ZipInputStream zis;
		boolean complete = true;
		try {
		    zis = new ZipInputStream(new ByteArrayInputStream(cachedZip));
		    ZipEntry zipEntry;
		    byte[] buffer = new byte[1024];
		    while ((zipEntry = zis.getNextEntry()) != null) {
		        // Directory entries are skipped; each file entry is written directly at its name
		        // resolved under the cache folder.
		        if (zipEntry.isDirectory()) {
		            continue;
		        }
		        try {
			        File newFile = new File(mCacheDirectory, zipEntry.getName());
	                String canonicalPath = newFile.getCanonicalPath();
			        // The separator suffix stops a sibling folder from passing the prefix test.
			        // With a cache folder "/c/cache", the entry "../cache2/x" resolves to
			        // "/c/cache2/x", which starts with "/c/cache" but not with "/c/cache/". The
			        // SecurityException is not among the exceptions caught below, so it leaves
			        // run() before the hash is written.
			        if (!canonicalPath.startsWith(mCacheDirectory.getCanonicalPath() + File.separator)) {
			            throw new SecurityException("Attempted zip traversal abuse");
			        }
			        try (FileOutputStream fos = new FileOutputStream(newFile)) {
			            int len;
			            // ZipInputStream.read returns only the current entry's data and then
			            // reports its end, so each pass of this loop copies exactly one entry.
			            while ((len = zis.read(buffer)) > 0) {
			                fos.write(buffer, 0, len);
			            }
			        }
		        } catch (IllegalArgumentException e) {
		            // A failed entry is logged and skipped so the rest still unpack, but the flag
		            // stops the hash from being written afterwards.
		            complete = false;
		            FrameworkWrapper.logWarning("MoreGamesBackendRichMoreGames: Store moregames zip #" + zipEntry.getName() + ": " + e.getMessage());
		        } catch (IOException e) {
		            complete = false;
                    FrameworkWrapper.logWarning("MoreGamesBackendRichMoreGames: Store moregames zip #" + zipEntry.getName() + ": " + e.getMessage());
                }
		        zis.closeEntry();
		    }
        } catch (IOException e) {
            FrameworkWrapper.logWarning("MoreGamesBackendRichMoreGames: Store moregames zip: " + e.getMessage());
            return;
        }
		if (!complete) {
		    return;
		}
		
		// write new hash to disk
		try {
		    // The hash is written last. If unpacking stops early or an entry fails to store, no
		    // matching hash exists and the next run downloads again. The raw bytes are stored and
		    // are normalised when read back.
		    FileOutputStream fos = new FileOutputStream(new File(mCacheDirectory, "md5"));
            fos.write(newHash);
            fos.close();
        } catch (IOException e) {
            FrameworkWrapper.logWarning("MoreGamesBackendRichMoreGames: Store moregames hash: " + e.getMessage());
            return;
        }
		
		if (mEnableDebugLogs) {
		    FrameworkWrapper.logDebug("MoreGamesBackendRichMoreGames: Stored moregames cache. hash=" + md5 + ", size=" + cachedZip.length);
		}
	}
	
	/**
	 * Returns the whole body of a GET, or null when opening, connecting or reading throws an
	 * IOException. This includes HTTP error statuses, which getInputStream raises as IOExceptions.
	 */
	private byte[] download(String downloadUrlString) {
		byte[] bytes = null;
        try {
            URL downloadUrl = new URL(downloadUrlString);
            HttpURLConnection con = (HttpURLConnection) downloadUrl.openConnection();
            con.setRequestMethod("GET");
            con.connect();
        
            try (InputStream stream = con.getInputStream()) {
                bytes = readFromStream(stream);
            } finally {
                con.disconnect();
            }
        } catch (IOException e) {
            FrameworkWrapper.logWarning("MoreGamesBackendRichMoreGames: Download Failed " + downloadUrlString + ": " + e.getMessage());
            bytes = null;
        }
        
        return bytes;
    }
    
    private String computeMd5(byte[] data) {
    	
	    try {
	    	MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data);
	        StringBuilder sb = new StringBuilder();
	        for (byte b : md.digest()) {
	        	// Each digest byte becomes two lowercase hex digits (-1 gives "ff", 10 gives
	        	// "0a"), so the 16-byte MD5 yields 32 characters that can be compared with the
	        	// remote hash text.
	        	sb.append(String.format("%02x", b));
	        }
	        return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			FrameworkWrapper.logWarning("MoreGamesBackendRichMoreGames: Compute MD5 Hash failed: " + e.getMessage());
			return "";
		}
    }
    
    /**
     * Returns the stored hash, normalised like the downloaded one, or an empty string when the
     * file is missing or unreadable.
     */
    private String getCachedHash() {
    	try {
    		FileInputStream fis = new FileInputStream(new File(mCacheDirectory, "md5"));
    		byte[] bytes = readFromStream(fis);
    		fis.close();
			return new String(bytes).toLowerCase(Locale.US).trim();
		} catch (IOException e) {
			return "";
		}
    }
    
    private byte[] readFromStream(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) > 0) {
            bos.write(buffer, 0, len);
        }
    	
        byte[] bytes = bos.toByteArray();
        bos.close();
        return bytes;
    }

}
