/*
 * Callbacks for JSON requests: the parsed response object, or the failure that stopped it.
 */
package fi.melvono.service.web;

import org.json.JSONObject;

public interface WebJsonListener {
	void successResult(JSONObject obj);
	void error(WebServiceException e);
}
