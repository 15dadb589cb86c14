/*
 * Downloads a signed bundle from a base URL into the .asdm/data folder under the user's home
 * directory, splits it into header, signature and content files, and checks the content against
 * the signature with the public key of an X.509 certificate. The layout read is a 1024-byte header
 * whose first line is the signature length in decimal, then that many signature bytes, then the
 * content. download() drives every step, and getVerifiedFile() returns the content file only once
 * a call to download() has verified it, null before.
 */
package com.cisco.launcher;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The SignedFileDownloader class provides methods that are utils to verifing the
 * signed files and downloading the signed files to local address.
 */
public class SignedFileDownloader {

	/**
	 * Supplies the stream for the download URL; used once per download() call.
	 */
	private LoginCredentials downloader;

	private File certificateFile;

	private String baseUrl;

	private String userHomeDir;

	private String fileName;

	/**
	 * Prepended to the name of every file written under the data folder; transferToFile adds it
	 * again to whatever name it is given.
	 */
	private String filePrefix = "";

	/**
	 * Set only when a download passes the signature check, so a later failed call leaves the
	 * previous value in place.
	 */
	private File verifiedFile;

	public SignedFileDownloader(LoginCredentials downloader, String namePrefix, String location, String
			fileName, File certificateFile) {
		this.downloader = downloader;
		this.filePrefix = namePrefix;
		this.certificateFile = certificateFile;
		this.baseUrl = location;
		this.fileName = fileName;
	}

	public boolean download() {
		RandomAccessFile raf = null;
		BufferedReader br = null;
		try {
			initUserHomeDir();
			ensureDataDirectory();
			// baseUrl and fileName are joined as given, so a base ending in '/' plus "a.jar" gives
			// the base followed directly by a.jar.
			URL codeUrl = new URL(baseUrl + fileName);
			// Copy the real content
			Files.copy(downloader.openStream(codeUrl),
					Paths.get(userHomeDir, ".asdm", "data", filePrefix + fileName),
					StandardCopyOption.REPLACE_EXISTING);
			String dataFileName = userHomeDir + File.separator + ".asdm" + File.separator + "data" + File.separator + filePrefix + fileName;
			File dataFile = new File(dataFileName);
			raf = new RandomAccessFile(dataFileName, "rw");
			FileChannel fcData = raf.getChannel();
			// The header holds the length of the signature that follows it
			File headerFile = transferToFile(1024, 0, fcData, filePrefix + "header_" + fileName);
			// If transferToFile returned null, this constructor throws and the catch below turns
			// it into a false result.
			FileInputStream fis = new FileInputStream(headerFile);
			br = new BufferedReader(new InputStreamReader(fis));
			// transferFrom reads from the channel's current position and advances it, so the
			// header took bytes 0 to 1023 and the signature takes the next N bytes; a header line
			// of 256 puts the content at byte 1280.
			File signFile = transferToFile(Long.parseLong(br.readLine()), 0, fcData,
					filePrefix + "sign_" + fileName);
			// The full file length is only an upper bound; transferFrom stops at the channel's
			// end, so this copies just the bytes after the signature.
			File verifiedFile = transferToFile(dataFile.length(), 0, fcData, filePrefix + fileName);
			if (verifySignature(verifiedFile, signFile)) {
				this.verifiedFile = verifiedFile;
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (br != null)
					br.close();
				if (raf != null)
					raf.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public File getVerifiedFile() {
		return verifiedFile;
	}

	private boolean verifySignature(File codeFile, File signFile) {
		try {
			// Hashes the content with SHA-256 and checks the RSA signature with the certificate's
			// key; any exception, such as an unreadable file, yields false.
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(loadPublicKey());
			// retrieve the signed sha256
			FileInputStream sfis = new FileInputStream(signFile);
			byte[] signBytes = new byte[sfis.available()];
			sfis.read(signBytes);
			sfis.close();
			// create the signed data's inputstream
			FileInputStream fis = new FileInputStream(codeFile);
			BufferedInputStream bis = new BufferedInputStream(fis);
			// verify the signature
			byte[] buf = new byte[1024];
			while (bis.available() != 0) {
				int len = bis.read(buf);
				signature.update(buf, 0, len);
			}
			bis.close();
			return signature.verify(signBytes);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private File transferToFile(long len, long offset, FileChannel channel, String
			fileName) {
		// Removing an earlier file of the same name keeps stale trailing bytes from surviving past
		// the newly written length.
		final File newFile = new File(userHomeDir + File.separator + ".asdm" + File.separator + "data" + File.separator + filePrefix + fileName);
		if (newFile.exists()) {
			newFile.delete();
		}
		try {
			// Transfer up to len bytes from the channel's current position into the new file at offset
			FileChannel rfc = new RandomAccessFile(newFile, "rw").getChannel();
			rfc.transferFrom(channel, offset, len);
			rfc.close();
			return newFile;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private PublicKey loadPublicKey() throws Exception {
		FileInputStream in = new FileInputStream(certificateFile);
		try {
			Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
			return ((X509Certificate) cert).getPublicKey();
		} finally {
			in.close();
		}
	}

	/**
	 * This method iniatialises the default user home dir into the {@link #userHomeDir}
	 * property.
	 *
	 */
	private void initUserHomeDir() {
		userHomeDir = System.getProperty("user.home");
		// A missing property falls back to the working directory.
		userHomeDir = userHomeDir == null ? "." : userHomeDir.replace('\\','/');
	}

	/**
	 * This method ensures that the data directory exists.
	 *
	 */
	private void ensureDataDirectory() {
		// mkdir creates only the last folder, so the .asdm folder must already exist for data to
		// appear.
		File workingDir = new File(userHomeDir + File.separator + ".asdm" + File.separator + "data");

		if (!workingDir.exists())
			workingDir.mkdir();

		if (workingDir.exists() && !workingDir.isDirectory())
			workingDir.mkdir();    // This isn't a 'directory'
	}
}
