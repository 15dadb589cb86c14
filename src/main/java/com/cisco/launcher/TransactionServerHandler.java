package com.cisco.launcher;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;

/**
 * Answers the demo server's transaction-server POST and its events request
 * from the demo files under the base directory.
 */
public class TransactionServerHandler {
	private AsdmHttpServer server;

	public TransactionServerHandler(AsdmHttpServer server) {
		this.server = server;
	}

	/**
	 * @param request the POST request line, or the events command
	 * @param reader the rest of the POST request, or null for the events command
	 */
	public void handle(String request, Socket socket, BufferedReader reader) throws IOException {
		String name = request;
		if (reader != null) {
			name = request.substring(request.indexOf('/') + 1, request.lastIndexOf(" HTTP/"));
			if (name.indexOf('?') > -1) {
				name = name.substring(0, name.indexOf('?'));
			}
			int length = 0;
			for (String line; (line = reader.readLine()) != null && line.length() > 0;) {
				if (line.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(line.substring(15).trim());
				}
			}
			char[] body = new char[length];
			for (int n = 0; n < length;) {
				int rc = reader.read(body, n, length - n);
				if (rc < 0) {
					break;
				}
				n += rc;
			}
		}
		byte[] content = server.readFile(AsdmHttpServer.baseDir + name);
		if (content == null) {
			throw new FileNotFoundException(name);
		}
		AsdmHttpServer.sendResponse(socket, name, content, true);
	}
}
