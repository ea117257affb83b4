/*
 * Exception hierarchy for the web layer. WebServiceException is the root. WebComException covers
 * request, response, status and parse failures, and WebFileException covers download file
 * problems, so a catch can choose how broad it is.
 */
package fi.melvono.service.web;

import org.apache.http.Header;

public class WebServiceException extends Exception {

	private static final long serialVersionUID = 5438843996020247744L;

	public WebServiceException(String message, Throwable e) {
		super(message, e);
	}

	public WebServiceException(String message) {
		super(message);
	}

	public WebServiceException() {
		super();
	}

	/**
	 * execute throws this for any non-200 response, carrying the status code and the response
	 * headers.
	 */
	static public class WebStatusException extends WebServiceException.WebResponseException {

		private static final long serialVersionUID = -6878786212287228139L;
		public final int statusCode;
		public final Header[] headers;

		public WebStatusException(String message, int statusCode, Header[] headers) {
			super(message);
			this.statusCode = statusCode;
			this.headers = headers;
		}
	}

	/**
	 * downloadFile throws this when the target already exists or when writing or renaming the file
	 * fails.
	 */
	static public class WebFileException extends WebServiceException {

		private static final long serialVersionUID = -5989390260876949505L;

		public WebFileException(String message, Throwable e) {
			super(message, e);
		}

		public WebFileException(String message) {
			super(message);
		}

		public WebFileException() {
			super();
		}
	}

	/**
	 * Groups failures that arise after a response was received, so a single catch can take both
	 * status and parse errors.
	 */
	static public class WebResponseException extends WebServiceException.WebComException {

		private static final long serialVersionUID = 1332066074518081840L;

		public WebResponseException(String message, Throwable e) {
			super(message, e);
		}

		public WebResponseException(String message) {
			super(message);
		}

		public WebResponseException() {
			super();
		}

	}

	/**
	 * Thrown when the body cannot be read as text or is not a JSON object; it has no message-only
	 * constructor.
	 */
	static public class WebParseException extends WebServiceException.WebResponseException {

		private static final long serialVersionUID = -4036661234382153571L;

		public WebParseException(String message, Throwable e) {
			super(message, e);
		}

		public WebParseException() {
			super();
		}

	}

	/**
	 * Thrown when a URI cannot become a URL, when HttpGet rejects the uri string, or when the
	 * temporary file name cannot be encoded.
	 */
	static public class WebRequestException extends WebServiceException.WebComException {

		private static final long serialVersionUID = 3269842319649658849L;

		public WebRequestException(String message, Throwable e) {
			super(message, e);
		}

		public WebRequestException(String message) {
			super(message);
		}

		public WebRequestException() {
			super();
		}

	}

	/**
	 * Parent of every network, request and response failure, so catching it handles all of them
	 * except file errors.
	 */
	static public class WebComException extends WebServiceException {

		private static final long serialVersionUID = 5367100930179798462L;

		public WebComException(String message, Throwable e) {
			super(message, e);
		}

		public WebComException(String message) {
			super(message);
		}

		public WebComException() {
			super();
		}
	}

}
