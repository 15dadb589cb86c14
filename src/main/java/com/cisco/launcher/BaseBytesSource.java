package com.cisco.launcher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

import javax.swing.Timer;

/**
 * A stream of the demo server: reads the file the request names, sends it
 * behind a keep-alive header and sends it again every period milliseconds.
 */
public class BaseBytesSource {
	protected String[] parts; // the file's lines
	protected int count;
	protected String fileName;
	private int period;
	private Socket socket;
	private Timer timer;

	public BaseBytesSource(AsdmHttpServer server, String fileName, int period) {
		this.fileName = fileName;
		this.period = period;
		String text = new String(server.readFile(AsdmHttpServer.baseDir + fileName));
		StringTokenizer tok = new StringTokenizer(text, "\r\n");
		count = tok.countTokens();
		parts = new String[count];
		for (int n = 0; n < count; n++) {
			parts[n] = tok.nextToken() + "\r\n";
		}
	}

	public byte[] nextBytes() {
		StringBuffer all = new StringBuffer();
		for (int n = 0; n < count; n++) {
			all.append(parts[n]);
		}
		return all.toString().getBytes();
	}

	public void attach(Socket socket) {
		this.socket = socket;
		AsdmHttpServer.sendResponse(socket, fileName, nextBytes(), false);
		timer = new Timer(period, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				send();
			}
		});
		timer.start();
	}

	private void send() {
		try {
			OutputStream os = socket.getOutputStream();
			os.write(nextBytes());
			os.flush();
		} catch (IOException e) {
			// the client has gone
			timer.stop();
		}
	}
}
