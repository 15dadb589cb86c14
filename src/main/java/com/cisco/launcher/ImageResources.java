/*
 * Loads the launcher's icons from a fixed resource folder into public static fields. loadImages
 * must run before those fields or getWindowIcons are used, or they yield null.
 */
package com.cisco.launcher;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.swing.ImageIcon;

/**
 * This class loads icon wherever used
 */
public class ImageResources {
	public static ImageIcon lockIcon;
	public static ImageIcon asdmLoginIcon;
	public static ImageIcon ciscoLogoIcon;
	public static Image asaIcon;
	public static Image pdmLogo16;
	public static Image pdmLogo32;
	public static Image pdmLogo48;
	public static ImageIcon deleteIcon;
	public static ImageIcon javaCupIcon;
	public static ArrayList windowIcons;

	public static void loadImages() {
		asdmLoginIcon = new ImageIcon(loadImage("asdm-login.gif"));
		ciscoLogoIcon = new ImageIcon(loadImage("ciscoLogo.gif"));
		asaIcon = loadImage("asa-icon.gif");
		pdmLogo16 = loadImage("pdmLogo_16.png");
		pdmLogo32 = loadImage("pdmLogo_32.png");
		pdmLogo48 = loadImage("pdmLogo_48.png");
    	
		lockIcon = new ImageIcon(loadImage("lock16.gif"));
		deleteIcon = new ImageIcon(loadImage("delete16.gif"));
		javaCupIcon = new ImageIcon(loadImage("JavaCup16.png"));
	}

	/**
	 * Reads the whole resource into memory and lets the default Toolkit decode the bytes. A
	 * missing resource or an IOException surfaces as an IllegalArgumentException.
	 */
	public static Image loadImage(String name) {
		String path =  "/com/cisco/images/";
		try {
			InputStream inStream = Launcher.getResourceStream(path + name);

			if(inStream == null) {
				throw new IllegalArgumentException("Image " + name + " not found in path=" + path + name);
			} else {
				byte[] buff = new byte[inStream.available()];
				// read may return fewer bytes than asked, so the loop advances n by each count
				// until the buffer is full.
				for(int n=0; n < buff.length; n += inStream.read(buff, n, buff.length - n)) {
					;
				}
				inStream.close();
				return Toolkit.getDefaultToolkit().createImage(buff);
			}
		} catch(IOException e) {
			throw new IllegalArgumentException("Image " + name + " not found");
		}
	}

	public static ArrayList getWindowIcons() {
		// Builds a fresh list on every call, replacing the static field, with the 16, 32 and 48
		// pixel logos in that order.
		windowIcons = new ArrayList();
		windowIcons.add(pdmLogo16);
		windowIcons.add(pdmLogo32);
		windowIcons.add(pdmLogo48);
		return windowIcons;
	}
}
