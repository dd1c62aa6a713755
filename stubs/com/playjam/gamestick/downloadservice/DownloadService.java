/*
 * Stand-in for the platform's DownloadService: a small working replacement that downloads file:
 * and http: URLs for real, each on its own thread, into the app's files dir, and reports through
 * IDownloadResponse: progress in percent after each buffer while bytes still come, success with
 * the file's absolute path, or failure (a cancelled download's partial file is deleted).
 */
package com.playjam.gamestick.downloadservice;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadService
{
	public interface IDownloadResponse
	{
		void DownloadFailed(String url, String message, String misc_info);
		void DownloadProgress(String url, int value);
		void DownloadSuccess(String url, String destination);
	}

	private final Context context;
	private final IDownloadResponse response;
	private final Map<String, Thread> downloads = new ConcurrentHashMap<String, Thread>();

	public DownloadService(Context context, IDownloadResponse response)
	{
		this.context = context;
		this.response = response;
	}

	/** Downloads into a file named after the URL's last path segment. */
	public void DownloadPackage(String url)
	{
		DownloadResource(url, url.substring(url.lastIndexOf('/') + 1));
	}

	public void DownloadResource(final String url, String destination)
	{
		final File file = new File(context.getFilesDir(), destination);
		Thread download = new Thread(() -> download(url, file));
		downloads.put(url, download);
		download.start();
	}

	public void CancelDownload(String url)
	{
		Thread download = downloads.get(url);
		if (download != null)
			download.interrupt();
	}

	private void download(String url, File file)
	{
		String failure = null;
		try {
			URLConnection connection = new URL(url).openConnection();
			long size = connection.getContentLengthLong();
			long done = 0;
			byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				for (int n; failure == null && (n = in.read(buffer)) > 0; ) {
					if (Thread.currentThread().isInterrupted()) {
						failure = "Download cancelled";
					} else {
						out.write(buffer, 0, n);
						done += n;
						if (done < size)
							response.DownloadProgress(url, (int) (100 * done / size));
					}
				}
			}
		} catch (IOException e) {
			failure = e.toString();
		} finally {
			downloads.remove(url);
		}
		if (failure == null) {
			response.DownloadSuccess(url, file.getAbsolutePath());
		} else {
			file.delete();
			response.DownloadFailed(url, failure, file.getAbsolutePath());
		}
	}
}
