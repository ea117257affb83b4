package fi.melvono.service.web;

import org.apache.http.Header;

/**
 * Base of every error passed to listeners. A plain instance means the pipe was missing.
 * WebComException covers communication. Under it, WebRequestException is a bad request URL and
 * WebResponseException is a bad reply, with WebStatusException and WebParseException beneath that.
 */
public class WebServiceException extends Exception {

	private static final long serialVersionUID = 5438843996020247744L;

	public WebServiceException(String string, Throwable e) {
		super(string, e);
	}

	public WebServiceException(String string) {
		super(string);
	}

	public WebServiceException() {
		super();
	}

	/**
	 * statusCode is the non-200 code; headers holds every response header.
	 */
	static public class WebStatusException extends WebServiceException.WebResponseException {

		private static final long serialVersionUID = -6878786212287228139L;
		public final int statusCode;
		public final Header[] headers;

		public WebStatusException(String string, int statusCode, Header[] headers) {
			super(string);
			this.statusCode = statusCode;
			this.headers = headers;
		}
	}

	/**
	 * Not a WebComException, so catching that type misses download file errors.
	 */
	static public class WebFileException extends WebServiceException {

		private static final long serialVersionUID = -5989390260876949505L;

		public WebFileException(String string, Throwable e) {
			super(string, e);
		}

		public WebFileException(String string) {
			super(string);
		}

		public WebFileException() {
			super();
		}
	}

	static public class WebResponseException extends WebServiceException.WebComException {

		private static final long serialVersionUID = 1332066074518081840L;

		public WebResponseException(String string, Throwable e) {
			super(string, e);
		}

		public WebResponseException(String string) {
			super(string);
		}

		public WebResponseException() {
			super();
		}

	}

	static public class WebParseException extends WebServiceException.WebResponseException {

		private static final long serialVersionUID = -4036661234382153571L;

		public WebParseException(String string, Throwable e) {
			super(string, e);
		}

		public WebParseException() {
			super();
		}

	}

	static public class WebRequestException extends WebServiceException.WebComException {

		private static final long serialVersionUID = 3269842319649658849L;

		public WebRequestException(String string, Throwable e) {
			super(string, e);
		}

		public WebRequestException(String string) {
			super(string);
		}

		public WebRequestException() {
			super();
		}

	}

	static public class WebComException extends WebServiceException {

		private static final long serialVersionUID = 5367100930179798462L;

		public WebComException(String string, Throwable e) {
			super(string, e);
		}

		public WebComException(String string) {
			super(string);
		}

		public WebComException() {
			super();
		}
	}

}
