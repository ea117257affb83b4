/*
 * Callbacks for downloadFile: the finished target file, or the failure that stopped it.
 */
package fi.melvono.service.web;

import java.io.File;

public interface WebFileListener {
	public void fileReady(File output);
	public void error(WebServiceException e);
}
