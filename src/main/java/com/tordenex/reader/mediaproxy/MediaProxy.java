package com.tordenex.reader.mediaproxy;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import fi.iki.elonen.NanoHTTPD;

import app.download2.AppConstants;
import app.download2.FileNameUtils;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.ArchiveReader;
import com.tordenex.main.AppGlobals;
import com.tordenex.reader.mediator.ReaderViewMediator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * Process-wide singleton: init creates it and starts the server, shutdown stops it, and the
 * setters must run before requests that need each source.
 */
public class MediaProxy {

	private LocalHttpServer server;
	private ArchiveReader fileSource;
	private ArchiveReader zipSource;
	private ArchiveReader epubSource;
	/**
	 * Starts empty, and every string contains the empty string, so until setBasePath runs every
	 * request takes the first branch of handleRequest.
	 */
	private String basePath = "";
	/**
	 * Archive entry name, written by extractZip for storage zips and by the EPUB branch, then read
	 * by openFile and serveLocalFile.
	 */
	private String currentPath = "";
	private ReaderViewMediator cacheManager;
	private String baseUrl = "";
	private final String placeholder = "";
	/**
	 * Input to the key derivation in extractZip, so it must be set before a zipped storage file is
	 * requested.
	 */
	private String cacheDir = "";

	private static MediaProxy instance;
	/**
	 * Kept only to read the addRefererHeader resource flag when remote connections are opened.
	 */
	private static Context context;
	// A new secret for each run of the app: only the reader's WebView is given it, as its cookie.
	private final String authToken = java.util.UUID.randomUUID().toString();


	/**
	 * Written by fetchHeaders and read by serveOnlineFile inside one block synchronized on this
	 * object, so a request sees the values its own header fetch stored.
	 */
	String etag = "";
	long contentLength = 0L;

	// singleton
	public static void init(Context ctx) {
		// Only the first call takes effect, and later contexts are ignored until shutdown clears
		// the instance.
		if (instance == null) {
			context = ctx;
			instance = new MediaProxy(ctx);
		}
	}

	public static MediaProxy getInstance() {
		return instance;
	}

	// starts the local media server
	public MediaProxy(Context ctx) {
		server = new LocalHttpServer();
		try {
			// A failed bind is only logged, so the instance still exists even though nothing is
			// listening.
			server.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Uses available() as the body length, and returns null if that call throws.
	 */
	private NanoHTTPD.Response buildResponse(NanoHTTPD.Response.Status status, String mimeType, InputStream is, String filename, int cache_id){
		NanoHTTPD.Response res = null;
		if (is == null) return NanoHTTPD.newFixedLengthResponse(status, mimeType, "");
		try {
			Log.d("reader",status+"available:"+is.available());
			 res = NanoHTTPD.newFixedLengthResponse(status, mimeType, is, is.available());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	

	/**
	 * Opens a GET only to read response metadata and disconnects without reading the body.
	 */
	private void fetchHeaders(String uri) throws IOException
	{

		URL url = new URL(uri);
		URLConnection connection = url.openConnection();

		if (!(connection instanceof HttpURLConnection))
		{
			throw new IOException("URL is not an Http URL");
		}


		HttpURLConnection httpConnection = (HttpURLConnection) connection;
		httpConnection.setRequestMethod("GET");



		if(context.getResources().getBoolean(R.bool.addRefererHeader)){
			httpConnection.setRequestProperty("Referer", "http://qa-reader.example");

		}else{
			Log.d(MediaProxy.class.getName(),"header not added");
		}



		httpConnection.connect();
		Log.d("Respose", "Response Code" + httpConnection.getResponseCode() + "  Content Length::" + httpConnection.getContentLength());

		 // getHeaderField yields null when the server sends no ETag header.
		 etag = connection.getHeaderField("Etag");
		 // URLConnection reports -1 when the length is unknown or too large for an int.
		 contentLength = connection.getContentLength();
		 httpConnection.disconnect();

	}


	// opens a stream to the URL, with a Range header if one is given
	public InputStream openStream(String  range, String uri) throws IOException
	{

		URL url = new URL(uri);
		URLConnection connection = url.openConnection();
		
		if (!(connection instanceof HttpURLConnection))
		{
			throw new IOException("URL is not an Http URL");
		}
		
		
		HttpURLConnection httpConnection = (HttpURLConnection) connection;
		httpConnection.setRequestMethod("GET");

		if (range != null && !range.equalsIgnoreCase("length_tag")) {
			httpConnection.setRequestProperty("Range", range);
		}

		if(context.getResources().getBoolean(R.bool.addRefererHeader)){
			httpConnection.setRequestProperty("Referer", "http://qa-reader.example");

		}else{
			Log.d(MediaProxy.class.getName(),"header not added");
		}



		httpConnection.connect();
		Log.d("Respose", "Response Code" + httpConnection.getResponseCode() + "  Content Length::" + httpConnection.getContentLength());
		
		// HttpURLConnection throws here for error status codes, and that surfaces as an
		// IOException in the caller.
		InputStream epubStream = new BufferedInputStream(httpConnection.getInputStream());




		return epubStream;
	}

	public void shutdown() {
		if (server != null) {
			server.stop();
		}
		// Clearing the instance lets a later init create and start a new server.
		instance = null;
		server = null;
	}

	/**
	 * An unknown or missing extension yields null, which serve may then replace for mp4 and mp3.
	 */
	public String getMimeType(String url) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		Log.d("" + url, "extension " + extension);
		String mime = null;
		if (extension != null) {
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return mime;
	}

	public void setCacheDir(String dirPath) {
		this.cacheDir = dirPath;
	}

	public void setEpubSource(ArchiveReader epubSource) {
		this.epubSource = epubSource;
	}

	public void setCacheManager(ReaderViewMediator manager){
		this.cacheManager = manager;
	}

	public void setBaseUrl(String base) {
		this.baseUrl = base;
	}

	/**
	 * Keeps the directory part after dropping one leading slash: "/OEBPS/text/ch1.xhtml" becomes
	 * "OEBPS/text/ch1.xhtml", the last slash is at 10, so basePath is "OEBPS/text/". A path with
	 * no slash is kept whole.
	 */
	public void setBasePath(String path) {
		int idx = path.indexOf("/");
		if(idx == 0) path = path.substring(1);
		int lastSlash = path.contains("/") ? path.lastIndexOf('/') + 1 : 0;
		basePath = lastSlash > 0 ? path.substring(0, lastSlash ) : path;
	}

	public void setFileSource(ArchiveReader source) {
		this.fileSource = source;
	}

	public void setZipSource(ArchiveReader source) {
		this.zipSource = source;
	}

	/**
	 * Must agree with the port in LocalHttpServer's constructor and the Host check in serve.
	 */
	public String getServerUrl() {
		return "http://127.0.0.1:9543";
	}

	public String getAuthToken() {
		return authToken;
	}

	/** Whether the path, once resolved, lies under /storage: the only local files served by path. */
	public static boolean isStoragePath(String path) throws IOException {
		// Canonical paths resolve ".." and symlinks, so "/storage/../data/x" becomes "/data/x" and
		// fails. The trailing separator stops "/storageX" from matching.
		String base = new File("/storage").getCanonicalPath() + File.separator;
		return new File(path).getCanonicalPath().startsWith(base);
	}

	/**
	 * Requests can arrive on several threads at once, which is why the storage and online branches
	 * take locks.
	 */
	private class LocalHttpServer extends NanoHTTPD {
		private final String logTag = "JSLogs";
		/**
		 * Set by openFile and read right after it in serveLocalFile's whole-file path.
		 */
		private InputStream currentStream;

		public LocalHttpServer() {
			super("127.0.0.1", 9543);
		}

		/**
		 * Under storage/, a zip path opens the entry named by currentPath and any other path opens
		 * the file itself. Other paths go to epubSource if it is set, otherwise to fileSource. A
		 * missing local file leaves null, which the caller turns into an exception.
		 */
		private void openFile(String filePath) {
			if (filePath.contains("storage/"))
				try {
					if (filePath.toLowerCase().contains(".zip")) {
						currentStream = zipSource.openStream(currentPath);
					} else currentStream = new FileInputStream(new File(filePath));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					currentStream = null;
				}
			else if (epubSource != null) {
				currentStream = epubSource.openStream(filePath);
			} else currentStream = fileSource.openStream(filePath);
		}

		/**
		 * Chunked, because a remote stream's available() does not give its total length.
		 */
		private NanoHTTPD.Response newResponse(NanoHTTPD.Response.Status status, String mimeType, InputStream is){
			return NanoHTTPD.newChunkedResponse(status, mimeType, is);
		}


		private NanoHTTPD.Response newStreamResponse(NanoHTTPD.Response.Status status, String mimeType, InputStream is){
			// A null stream gives an empty body, used for error statuses.
			if (is == null) return NanoHTTPD.newFixedLengthResponse(status, mimeType, "");
			try {
				Log.d("reader","available:"+is.available());
				return NanoHTTPD.newFixedLengthResponse(status, mimeType, is, is.available());
			} catch (IOException e) {
				e.printStackTrace();
				// If the length can't be read, the body is streamed chunked instead.
				return NanoHTTPD.newChunkedResponse(status, mimeType, is);
			}
		}
		
		/**
		 * Reopens the shared zipSource for this request. The entry name comes from the request's
		 * file name, and the archive is the same path with a "zip" extension, opened with a key
		 * derived from cacheDir.
		 */
		private String extractZip(String filePath) {
			zipSource.close();
			currentPath = FileNameUtils.getFileName(filePath);
			String zipPath = FileNameUtils.replaceExtension(filePath, "zip");
			String key = AppUtils.deriveKey(cacheDir, AppConstants.secretKeyBytes);
			zipSource.open(zipPath, key);
			return zipPath;
		}

		private NanoHTTPD.Response serveLocalFile(String filePath, Map<String, String> headers, String mimeType) {

			Log.d("JSLog","filePath2 ----  "+filePath);
			NanoHTTPD.Response resp = null;
			long fileSize = 0L;
			try {
				long startFrom = 0;
				long endAt = -1;
				String etag = "";
				File file = null;
				if (filePath.contains("storage/")) {
					// Requests that resolve outside /storage get 403 before any file is opened.
					if (!isStoragePath(filePath)) {
						return newStreamResponse(NanoHTTPD.Response.Status.FORBIDDEN, "text/plain", null);
					}
					if (!filePath.toLowerCase().contains(".zip")) {
						file = new File(filePath);
						// The tag hashes path, modification time and length, so it changes
						// whenever the file does.
						etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());
					}else {
						if (zipSource.isLoaded()) {
							e.a.a.e.f_2 zipEntry = zipSource.findEntry(currentPath);
							etag = Integer.toHexString((filePath + zipEntry.l() + zipEntry.o()).hashCode());
						}
					}
				}

				// NanoHTTPD stores header names in lower case. "bytes=100-199" gives 100 and 199.
				// For "bytes=100-" the second parse throws after startFrom is already 100, so
				// endAt stays -1. For "bytes=-500" minus is 0, so neither value is parsed.
				String range = headers.get("range");
				Log.d("reader","range:"+range);
				if (range != null) {
					if (range.startsWith("bytes=")) {
						range = range.substring("bytes=".length());
						int minus = range.indexOf('-');
						try {
							if (minus > 0) {
								startFrom = Long.parseLong(range.substring(0, minus));
								endAt = Long.parseLong(range.substring(minus + 1));
							}
						} catch (NumberFormatException nfe) {
						}
					}
				}

				if (filePath.contains("storage/")) {
					if (!filePath.toLowerCase().contains(".zip")) {
						fileSize = file.length();
					} else {
						fileSize = zipSource.getEntrySize(currentPath);
					}
				} else {
					fileSize = fileSource.getEntrySize(filePath);
				}
				// range case

				if (range != null && startFrom >= 0) {
					// A start at or past the end gets 416 with the total size in Content-Range.
					if (startFrom >= fileSize) {
						resp = newStreamResponse(NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", null);
						resp.addHeader("Content-Range", "bytes 0-0/" + fileSize);
						resp.addHeader("ETag", etag);
					} else {
						if (endAt < 0) {
							endAt = fileSize - 1;
						}
						// With fileSize 1000 and "bytes=100-", endAt becomes 999 and newLen 900.
						long newLen = endAt - startFrom + 1;
						if (newLen < 0) {
							newLen = 0;
						}

						InputStream is;
						if (filePath.contains("storage/")) {
							if (filePath.toLowerCase().contains(".zip")) {
								is = zipSource.openStream(currentPath);
							} else {
								final long finalNewLen = newLen;
								is = new FileInputStream(file) {
									@Override
									public int available() throws IOException {
										return (int) finalNewLen;
									}
								};
							}
						} else {
							is = fileSource.openStream(filePath);
						}

						// Skipping moves the stream to the first requested byte before the
						// response reads it.
						is.skip(startFrom);
						resp = newStreamResponse(NanoHTTPD.Response.Status.PARTIAL_CONTENT, mimeType, is);
						resp.addHeader("Content-Length", "" + newLen);
						resp.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileSize);
						resp.addHeader("ETag", etag);
					}
				} else {
					// Without a Range header the whole resource is sent with status 200.
					openFile(filePath);
					if (currentStream == null) throw new FileNotFoundException(filePath);
					resp = newStreamResponse(NanoHTTPD.Response.Status.OK, mimeType, currentStream);
					resp.addHeader("Content-Length", "" + fileSize);
					resp.addHeader("ETag", etag);
				}
			} catch (IOException ioe) {
				// Any I/O failure, including canonical path resolution or a missing file, becomes
				// an empty 403.
				resp = newStreamResponse(NanoHTTPD.Response.Status.FORBIDDEN, "text/plain", null);
			}
			return resp;
		}

		/**
		 * Uses the same range arithmetic as serveLocalFile, applied to entries of epubSource only.
		 */
		private NanoHTTPD.Response serveEpubFile(String filePath, Map<String, String> headers, String mimeType) {

			Log.d("JSLog","filePath2 ----  "+filePath);
			NanoHTTPD.Response resp = null;
			long fileSize = 0L;
			try {
				long startFrom = 0;
				long endAt = -1;
				String etag = "";
				if (epubSource.isLoaded()) {
					e.a.a.e.f_2 zipEntry = epubSource.findEntry(filePath);
					etag = Integer.toHexString((filePath + zipEntry.l() + zipEntry.o()).hashCode());
				}

				String range = headers.get("range");
				Log.d("reader","range:"+range);
				if (range != null) {
					if (range.startsWith("bytes=")) {
						range = range.substring("bytes=".length());
						int minus = range.indexOf('-');
						try {
							if (minus > 0) {
								startFrom = Long.parseLong(range.substring(0, minus));
								endAt = Long.parseLong(range.substring(minus + 1));
							}
						} catch (NumberFormatException nfe) {
						}
					}
				}


				fileSize = epubSource.getEntrySize(filePath);
				// range case

				if (range != null && startFrom >= 0) {
					if (startFrom >= fileSize) {
						resp = newStreamResponse(NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", null);
						resp.addHeader("Content-Range", "bytes 0-0/" + fileSize);
						resp.addHeader("ETag", etag);
					} else {
						if (endAt < 0) {
							endAt = fileSize - 1;
						}
						long newLen = endAt - startFrom + 1;
						if (newLen < 0) {
							newLen = 0;
						}

						InputStream is;

						is = epubSource.openStream(filePath);


						is.skip(startFrom);
						resp = newStreamResponse(NanoHTTPD.Response.Status.PARTIAL_CONTENT, mimeType, is);
						resp.addHeader("Content-Length", "" + newLen);
						resp.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileSize);
						resp.addHeader("ETag", etag);
					}
				} else {
					InputStream stream = epubSource.openStream(filePath);
					resp = newStreamResponse(NanoHTTPD.Response.Status.OK, mimeType, stream);
					resp.addHeader("Content-Length", "" + fileSize);
					resp.addHeader("ETag", etag);
				}
			} catch (IOException ioe) {
				resp = newStreamResponse(NanoHTTPD.Response.Status.FORBIDDEN, "text/plain", null);
			}
			return resp;
		}

		/**
		 * Relies on the etag and contentLength that fetchHeaders stored just before. The parsed
		 * range is normalized and sent upstream: with contentLength 5000 and "bytes=4000-", it
		 * asks for "bytes=4000-4999" and reports a Content-Length of 1000.
		 */
		private NanoHTTPD.Response serveOnlineFile(String filePath, Map<String, String> headers, String mimeType){

			NanoHTTPD.Response resp = null;
			try {

				String etag = "";
				etag = MediaProxy.this.etag;
				long startFrom = 0;
				long endAt = -1;


				String range = headers.get("range");
				Log.d("reader","online range:"+range);

				if (range != null) {
					if (range.startsWith("bytes=")) {
						range = range.substring("bytes=".length());
						int minus = range.indexOf('-');
						try {
							if (minus > 0) {
								startFrom = Long.parseLong(range.substring(0, minus));
								endAt = Long.parseLong(range.substring(minus + 1));
							}
						} catch (NumberFormatException nfe) {
						}
					}
				}

				long fileSize = MediaProxy.this.contentLength;
				if (range != null && startFrom >= 0) {
					if (endAt < 0) {
						endAt = fileSize - 1;
					}
					long newLen = endAt - startFrom + 1;
					if (newLen < 0) {
						newLen = 0;
					}
					String newRange = "bytes=" + startFrom + "-" + endAt;
					InputStream is = MediaProxy.this.openStream(newRange, filePath);
					resp = newResponse(NanoHTTPD.Response.Status.PARTIAL_CONTENT, mimeType, is);
					resp.addHeader("Content-Length", "" + newLen);
					resp.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileSize);
					resp.addHeader("ETag", etag);
				} else {
					InputStream is = MediaProxy.this.openStream(null, filePath);
					resp = newResponse(NanoHTTPD.Response.Status.OK, mimeType, is);
					resp.addHeader("Content-Length", "" + fileSize);
					resp.addHeader("ETag", etag);
				}
			} catch (IOException ioe) {
				resp = newStreamResponse(NanoHTTPD.Response.Status.FORBIDDEN, "text/plain", null);
			}
			return resp;
		}


		/**
		 * Branches are tested in order, so a URI containing basePath is served from fileSource
		 * even if it also contains "/storage".
		 */
		public NanoHTTPD.Response handleRequest(String uri, Map<String, String> headers, String mimeTYpe){
			NanoHTTPD.Response res = null;
			Log.d("handleRequest url",uri);
			int cache_id = 0;
			String serverUrl = MediaProxy.this.getServerUrl();
			if (uri.contains(basePath)) {
				if (fileSource == null) {
					fileSource = new ArchiveReader();
				}

				// get extracted file

				String entryPath = uri.replace("//", "/");
				int idx = entryPath.indexOf("/");
				if(idx == 0) entryPath = entryPath.substring(1);
				InputStream is = fileSource.openStream(entryPath);

				res = buildResponse(NanoHTTPD.Response.Status.OK, mimeTYpe, is, entryPath, cache_id);

			} else if (uri.contains("/storage")) {
				// When zipSource is set, extractZip replaces this value with the zip path.
				String filePath2 = uri.replace(serverUrl + "/", "");

				// One storage request at a time: extractZip closes and reopens the shared archive.
				synchronized (this) {
					if (zipSource != null) {
						filePath2 = extractZip(uri);
					}
					Log.d("JSLogs", "filePath" + filePath2);
					res = serveLocalFile(filePath2, headers, mimeTYpe);
				}
			} else if (epubSource != null) {
				Log.d("JSLogs", "filePath" + "");

				String filePath2 = uri;
				int idx = filePath2.indexOf("/");
				if(idx == 0) filePath2 = filePath2.substring(1);
				// The EPUB branch also writes currentPath, which the zip branch uses.
				currentPath = filePath2;
				res = serveEpubFile(filePath2, headers, mimeTYpe);
			}  else{
				String filePath2 = uri;
				// While a sync is pending, text-to-speech requests are pointed at the local folder
				// instead of baseUrl.
				if(AppGlobals.isSyncPending && uri.contains("/TEXT_TO_SPEECH/")){
					filePath2 = uri.replace("/TEXT_TO_SPEECH/",AppGlobals.textToSpeechFolder);
				}else if(baseUrl.endsWith("/") && uri.startsWith("/")) {
					filePath2 = baseUrl + uri.substring(1);
				}else {
					filePath2 = baseUrl + uri;
				}

				Log.d("JSLog mediaproxy url","filePath ---- "+ filePath2);
				Log.d("JSLog mediaproxy url","fileOnlineLength::"+ MediaProxy.this.contentLength+"::etag::"+etag);
				// Locks the outer instance so no other online request can overwrite the shared
				// etag and contentLength between the header fetch and the body.
				synchronized (MediaProxy.this) {
					try {
						fetchHeaders(filePath2);
					} catch (Exception e) {
						Log.d("mediaproxy", "Exception throws" + e.toString());
						e.printStackTrace();
						// If the header fetch fails, the request gets 403 and no body connection
						// is opened.
						return newStreamResponse(NanoHTTPD.Response.Status.FORBIDDEN, "text/plain", null);
					}

					res = serveOnlineFile(filePath2, headers,mimeTYpe);
				}
			}
			return res;
		}

		/**
		 * Serves a request made to the local media server.
		 * @param session - session that query the data
		 * @return response on request
		 */
		@Override
		public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
			String uri = session.getUri();
			Map<String, String> headers = session.getHeaders();
			NanoHTTPD.CookieHandler session_ = session.getCookies();
			Log.d("JSLogs_url", "Mediamanger urls in EpubMediaManager" + uri);
			String host = headers.get("host");
			if (host!=null && !host.equals("127.0.0.1:9543")) return null;
			NanoHTTPD.Response res = null;
			if(session_ != null) {
				String authToken = session_.read("authToken");

				// SECURITY : Check for correct authtoken is present
				if (authToken != null && authToken.equals(MediaProxy.this.authToken)) {
					String mimeTYpe = MediaProxy.this.getMimeType(uri);
					// ".mp4" anywhere in the path, or "mp3" at its end, overrides whatever
					// getMimeType found.
					if (uri.toLowerCase().contains(".mp4")) {
						mimeTYpe = "video/mp4";
					} else if (uri.toLowerCase().endsWith("mp3")) {
						mimeTYpe = "audio/mp3";
					}
					// Replacing "///" first, then "//", turns "/a///b" into "/a/b" before routing.
					String filePath = uri.replace("///", "/");
					filePath = filePath.replace("//", "/");
					Log.d("JSLog mediamanager","filePath ---- "+ filePath);
					res = handleRequest(filePath,headers,mimeTYpe);
				}
			}
			return res;
		}
	}

}
