/*
 * Runs one JSON request and then one download on a single pipe, and waits on each through a
 * Printer whose latch the listener releases. The JSON request is sent again as long as its
 * listener reports the bare WebServiceException. The code reads that error as a sign that the pipe
 * is not yet in place.
 */
package fi.melvono.service.web;

import fi.melvono.service.web.WebServiceException.WebStatusException;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library started as an app starts it, with Robolectric as the Android host: fetches -Durl as a
 * JSON object, then downloads it into the absolute path -Dfile, printing what the listeners get.
 *
 * mvn -B test -Dtest=WebServiceExample -Durl=http://127.0.0.1:8000/data.json -Dfile=$PWD/data-copy.json
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceExample {
	/**
	 * The openPipe call and both requests use this id, so they all go through the same pipe.
	 */
	private static final int PIPE = 1;

	/** Prints what a request ends with; notes a pipe whose thread is not up yet. */
	static class Printer implements WebJsonListener, WebFileListener {
		final CountDownLatch done = new CountDownLatch(1);
		volatile boolean noPipe;

		@Override
		public void successResult(JSONObject obj) {
			System.out.println("JSON object: " + obj);
			done.countDown();
		}

		@Override
		public void fileReady(File output) {
			System.out.println("Downloaded: " + output.getAbsolutePath());
			done.countDown();
		}

		@Override
		public void error(WebServiceException e) {
			// The class is compared exactly, not with instanceof. Subclasses such as
			// WebStatusException still print and release the latch. Only the bare base class sets
			// noPipe, and it leaves the latch untouched.
			if (e.getClass() == WebServiceException.class) {
				noPipe = true;
				return;
			}
			String status = e instanceof WebStatusException ? " (status " + ((WebStatusException) e).statusCode + ")" : "";
			System.out.println("Error: " + e.getClass().getSimpleName() + ": " + e.getMessage() + status);
			done.countDown();
		}

		void await() throws InterruptedException {
			// The wait ends after 60 seconds and its result is ignored, so a silent request still
			// lets the run go on.
			done.await(60, TimeUnit.SECONDS);
		}
	}

	@Test
	public void run() throws Exception {
		String url = System.getProperty("url");
		File file = new File(System.getProperty("file"));

		WebService.init(RuntimeEnvironment.getApplication());
		WebService service = WebService.getInstance();
		service.openPipe(PIPE);

		// The pipe is there once its thread has run: until then the call fails at once, so ask again.
		Printer json;
		do {
			Thread.sleep(10);
			// A new Printer for every try means noPipe reflects only this call, which reports its
			// failure before requestJSON returns.
			json = new Printer();
			service.requestJSON(new HttpGet(url), json, PIPE);
		} while (json.noPipe);
		json.await();

		Printer download = new Printer();
		service.downloadFile(url, file, download, PIPE);
		download.await();
	}
}
