/*
 * Callbacks for raw requests: a 200 response with its entity still unread, or the failure.
 */
package fi.melvono.service.web;

import org.apache.http.HttpResponse;

public interface WebListener {
	void successResult(HttpResponse resp);
	void error(WebServiceException e);
}
