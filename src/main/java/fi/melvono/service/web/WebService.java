/*
 * Runs HTTP requests through one shared Apache HttpClient held by a singleton, which init must
 * create before getInstance will return it. Work is queued on pipes: background threads, each with
 * its own Looper, whose Handlers are kept in pipeLine under an integer id that openPipe registers.
 * request, requestJSON and downloadFile post a task to the chosen pipe, so tasks on one pipe run
 * one after another in posting order, and the listener is called on that pipe thread. Every task
 * goes through execute, which adds any URL credentials, sends the request, copies the cookie store
 * into the WebView CookieManager and rejects any status other than 200.
 */
package fi.melvono.service.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import fi.melvono.service.web.WebServiceException.WebComException;
import fi.melvono.service.web.WebServiceException.WebFileException;
import fi.melvono.service.web.WebServiceException.WebParseException;
import fi.melvono.service.web.WebServiceException.WebRequestException;
import fi.melvono.service.web.WebServiceException.WebStatusException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService {
	private static final String TAG = "WebService";
	/**
	 * 30 000 ms, used for both the connect timeout and the socket read timeout.
	 */
	private static final int TIMEOUT = 1000 * 30;
	private static final int HTTP_PORT = 80;
	private static final int HTTPS_PORT = 443;

	private HttpClient httpClient;
	private BasicHttpContext httpContext = new BasicHttpContext();
	private CookieSyncManager cookieSync;
	private CookieManager cookieManager;
	private BasicCookieStore cookieStore = new BasicCookieStore();
	/**
	 * Template scope for any host, port and realm under the Basic scheme name; execute copies its
	 * realm and scheme into a host-specific scope.
	 */
	private AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM,
			new BasicScheme().getSchemeName());
	/**
	 * Pipe threads write their Handler here while callers read from other threads, hence the
	 * concurrent map; calling openPipe again with an id already present replaces its Handler.
	 */
	private final Map<Integer, Handler> pipeLine = new ConcurrentHashMap<Integer, Handler>();

	private static WebService instance;

	private WebService() {
	}

	/**
	 * Must run exactly once; a second call throws. Each pipe thread uses this one client, so the
	 * thread-safe connection manager, capped at 20 connections in total, lets pipes send requests
	 * at the same time.
	 */
	public static void init(final Context context) {
		if (instance != null) {
			throw new IllegalStateException("WebService is already initialized!");
		}

		// Prepare connection parameters
		HttpParams params = new BasicHttpParams();
		params.setBooleanParameter("http.protocol.allow-circular-redirects", true);

		HttpParams connParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(connParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(connParams, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(connParams, false);

		ConnManagerParams.setMaxTotalConnections(connParams, 20);

		HttpConnectionParams.setConnectionTimeout(connParams, TIMEOUT);
		HttpConnectionParams.setSoTimeout(connParams, TIMEOUT);

		SchemeRegistry reg = new SchemeRegistry();
		reg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), HTTP_PORT));
		reg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), HTTPS_PORT));

		ThreadSafeClientConnManager conMan = new ThreadSafeClientConnManager(connParams, reg);
		DefaultHttpClient httpClient = new DefaultHttpClient(conMan, params);

		// Only Basic and Digest are registered, so a server challenge for any other scheme has no
		// handler here.
		AuthSchemeRegistry authRegistry = new AuthSchemeRegistry();
		authRegistry.register(new BasicScheme().getSchemeName(), new BasicSchemeFactory());
		authRegistry.register(new DigestScheme().getSchemeName(), new DigestSchemeFactory());
		httpClient.setAuthSchemes(authRegistry);

		// Starts empty; execute adds entries taken from request URLs, and they stay for all later
		// requests.
		httpClient.setCredentialsProvider(new BasicCredentialsProvider());

		instance = new WebService();
		instance.httpClient = httpClient;

		// The cookie store sits in the shared context, so every request's child context sees and
		// updates the same cookies.
		instance.httpContext.setAttribute(ClientContext.COOKIE_STORE, instance.cookieStore);

		// The WebView cookie side is set to accept cookies so that execute can mirror the HTTP
		// session into it.
		instance.cookieSync = CookieSyncManager.createInstance(context);
		instance.cookieSync.startSync();
		instance.cookieManager = CookieManager.getInstance();
		instance.cookieManager.setAcceptCookie(true);
	}

	/**
	 * The Handler is put into pipeLine only once the new thread runs, so a request posted right
	 * after openPipe can still find no pipe and get the "not been created" error.
	 */
	public void openPipe(final int pipeId) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// prepare must come before new Handler() so the Handler binds to this thread's
					// Looper; loop then blocks, serving posted tasks for as long as the Looper
					// runs.
					Looper.prepare();
					instance.pipeLine.put(pipeId, new Handler());
					Looper.loop();
				} catch (Throwable t) {
					Log.e(TAG, "halted due to an error", t);
				}
			}
		});
		thread.start();
	}

	public static WebService getInstance() {
		if (instance == null) {
			throw new IllegalStateException("WebService not initialized!");
		}
		return instance;
	}

	/**
	 * Throws WebStatusException for any non-200 status, WebRequestException when the URI cannot
	 * become a URL, and WebComException for network failures.
	 */
	private HttpResponse execute(HttpRequestBase request) throws WebComException {
		try {
			cookieSync.sync();
			if (httpClient instanceof AbstractHttpClient) {
				// URL user info (user:pass@host) is stored for that host and port, any realm, under
				// the Basic scheme. It stays in the shared provider for later requests to that host.
				URL url = request.getURI().toURL();
				String userInfo = url.getUserInfo();
				if (userInfo != null && !userInfo.equals("")) {
					((AbstractHttpClient) httpClient).getCredentialsProvider().setCredentials(
							new AuthScope(url.getHost(), url.getPort(), authScope.getRealm(), authScope.getScheme()),
							new UsernamePasswordCredentials(userInfo));
				}
			}

			// Each request gets its own context on top of the shared one, which carries the cookie
			// store, so cookies persist across requests and pipes.
			HttpResponse response = httpClient.execute(request, new BasicHttpContext(httpContext));

			List<Cookie> cookies = null;
			if (httpClient instanceof DefaultHttpClient) {
				cookies = instance.cookieStore.getCookies();
			} else {
				Log.w(TAG, "HttpClient does not support cookie store");
			}

			if (cookies != null && !cookies.isEmpty()) {
				// Every cookie in the shared store is written under this request's URL, not only
				// those set by this response. A cookie sid=abc for example.org is stored as
				// "sid=abc; domain=example.org".
				for (Cookie cookie : cookies) {
					// TODO check if this has to be changed
					StringBuilder sb = new StringBuilder();
					sb.append(cookie.getName());
					sb.append("=");
					sb.append(cookie.getValue());
					sb.append("; domain=");
					sb.append(cookie.getDomain());

					cookieManager.setCookie(request.getURI().toURL().toString(), sb.toString());
					cookieSync.sync();
				}
			}

			int status = response.getStatusLine().getStatusCode();
			// Any status other than 200 is an error, including 204 and any redirect that was not
			// followed. The entity is consumed before throwing so the connection goes back to the
			// pool.
			if (status != HttpStatus.SC_OK) {
				Log.w(TAG, "Error statuscode: " + status + " for URI " + request.getURI());
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
				cookieSync.sync();

				throw new WebStatusException("StatusCode not 200 OK: "
						+ status, status, response.getAllHeaders());
			}
			cookieSync.sync();
			return response;
		}
		// TODO make the error handling better
		catch (MalformedURLException | IllegalArgumentException e) {
			throw new WebRequestException("Unable to create URL [" + request.getURI()
					+ "]", e);
		} catch (ClientProtocolException e) {
			throw new WebComException("ClientProtocolException", e);
		} catch (HttpHostConnectException e) {
			throw new WebComException("Could not connect to host", e);
		} catch (UnknownHostException e) {
			throw new WebComException("Unknown host", e);
		} catch (IOException e) {
			throw new WebComException("No valid HTTP responce", e);
		}
	}

	/**
	 * The whole body is read into a string and must be a JSON object; a top-level array or any
	 * other text ends as WebParseException.
	 */
	private JSONObject requestJSON(HttpRequestBase request) throws WebComException {
		try {
			HttpResponse response = execute(request);

			String entityResponse = EntityUtils.toString(response.getEntity());
			JSONObject json = new JSONObject(entityResponse);
			response.getEntity().consumeContent();
			return json;
		}
		// TODO make the error handling better
		catch (ParseException e) {
			throw new WebParseException("No valid HTTP responce", e);
		} catch (IOException e) {
			throw new WebComException("No valid HTTP responce", e);
		} catch (JSONException e) {
			throw new WebParseException("JSON parse error", e);
		}
	}

	/**
	 * A missing pipe is reported at once on the caller's thread; otherwise both callbacks run
	 * later on the pipe thread.
	 */
	public void requestJSON(final HttpRequestBase request, final WebJsonListener listener, final int pipeId) {
		if (!pipeLine.containsKey(pipeId)) {
			listener.error(new WebServiceException("Requested pipe has not been created!"));
			return;
		}
		pipeLine.get(pipeId).post(new Runnable() {
			@Override
			public void run() {
				try {
					listener.successResult(requestJSON(request));
				} catch (WebServiceException e) {
					listener.error(e);
				}
			}
		});
	}

	/**
	 * The response entity is left unread, so the listener owns it and should consume it to release
	 * the pooled connection.
	 */
	public void request(final HttpRequestBase request, final WebListener listener, final int pipeId) {
		if (!pipeLine.containsKey(pipeId)) {
			listener.error(new WebServiceException("Requested pipe has not been created!"));
			return;
		}
		pipeLine.get(pipeId).post(new Runnable() {
			@Override
			public void run() {
				try {
					listener.successResult(execute(request));
				} catch (WebServiceException e) {
					listener.error(e);
				}
			}
		});
	}

	/**
	 * Refuses an existing target. Otherwise it writes the body to a temporary file in the target's
	 * directory and then renames it, so the target name only appears once the write has finished.
	 */
	public void downloadFile(final String uri, final File file, final WebFileListener listener, final int pipeId) {
		if (!pipeLine.containsKey(pipeId)) {
			listener.error(new WebServiceException("Requested pipe has not been created!"));
			return;
		}
		pipeLine.get(pipeId).post(new Runnable() {
			@Override
			public void run() {
				try {
					if (file.exists()) {
						throw new WebFileException("File already exists. Doing nothing.");
					}
					Log.v(TAG, "Downloading file: " + uri);

					// The name is "temp" plus the current milliseconds; encoding leaves those
					// characters as they are, but the call still obliges the
					// UnsupportedEncodingException catch below.
					File outputFile = new File(file.getParent(),
							URLEncoder.encode("temp" + System.currentTimeMillis(), "UTF-8"));

					HttpGet get = new HttpGet(uri);
					// Non-200 or network failures throw out of execute here and reach the outer
					// WebServiceException catch, before any file is created.
					HttpEntity entity = execute(get).getEntity();

					FileOutputStream out = null;
					try {
						out = new FileOutputStream(outputFile);
						entity.writeTo(out);
						// A failed rename is turned into an IOException so it takes the same path
						// that deletes the temporary file.
						if (!outputFile.renameTo(file)) {
							throw new IOException("Rename failed: " + outputFile.getAbsolutePath());
						}
					} catch (IOException e) {
						Log.e(TAG, "Download error:", e);
						outputFile.delete();
						throw new WebFileException("Error downloading file: "
								+ file.getAbsolutePath());
					} finally {
						try {
							if (out != null) {
								out.close();
							}
						} catch (IOException e) {
						}
						try {
							if (entity != null) {
								entity.consumeContent();
							}
						} catch (IOException e) {
						}
					}
					Log.v(TAG, "Download ready:" + file.getAbsolutePath());
					listener.fileReady(file);
				} catch (WebServiceException e) {
					listener.error(e);
				} catch (UnsupportedEncodingException e) {
					listener.error(new WebRequestException("Temp filename problem", e));
				} catch (IllegalArgumentException e) {
					listener.error(new WebRequestException("Malformed URL [" + uri + "]", e));
				}
			}
		});
	}
}
