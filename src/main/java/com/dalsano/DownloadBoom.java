package com.dalsano;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class DownloadBoom {
	public static final boolean DBG = true;
    static final String TAG = "DB";
    
    private static ArrayList<String> checkedfiles = new ArrayList<String>();

	static HttpGet g_httpget = null;
	private File file = null;
	private Map<String, String> xmlMap = null;
	
	public boolean abort = false; // set by something else to stop the get

	private Context context = null;
	private String url;
	private String outertag = null;
	private String itemtag = "Contents";
	private int itemcounter = 0;
	
	public DownloadBoom(Context context, String urlstring) {
		abort = false;
		this.context = context;
		url = urlstring;
	}

	/**
	 * Downloads the XML at url and flattens it into xmlMap; returns false and leaves xmlMap null
	 * on any network or parse failure.
	 */
	public boolean parseXML() {
		InputStream is = null;
		try {
			is = LoadFromWeb(url);
		    
			SAXParserFactory factory = SAXParserFactory.newInstance();
	        factory.setValidating(false);
	        // the document comes from the network, so never resolve external entities
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
	        // The handler treats a null outertag as "no root seen yet", and item numbering
	        // restarts at 0 on every parse.
	        outertag = null;
	        itemcounter = 0;
			DefaultHandler dh = new XMLHandler();
			parser.parse(new InputSource(is), dh);

			is.close();
			
		} catch (Exception e) {
			System.out.println("Download xml error " + e.toString());
			xmlMap = null;
			return false;
		} finally {
			try { if (is != null) is.close(); } catch (IOException e) { }
		}
		return true;
	}

	/**
	 * Keys are dotted element paths below the root, e.g. "Contents0.Key"; null before a successful
	 * parse.
	 */
	String valueforkey(String key) {
		if (xmlMap == null) return null;
		return xmlMap.get(key);
	}

	/**
	 * Valid keys run from "Contents0" up to "Contents"+(itemcounter-1).
	 */
	public String itemkey(int k) {
		if (k < itemcounter) return itemtag+k;
		return null;
	}
	
	public int getItemcount() {
		return itemcounter;
	}
	
	public boolean fileExists() {
		if (file == null) {
			// The local name is the last URL path segment, e.g. ".../a/b.mp3" gives "b.mp3".
			file = context.getFileStreamPath(url.substring(url.lastIndexOf('/')+1));
		}
		return file.exists();
	}
	
	public boolean getFile(boolean checkmd5) {
		String filename = url.substring(url.lastIndexOf('/')+1);
		return getFileLengthed(checkmd5, filename, false); // don't care about the length
	}

	public String getUrlstring() {
		return this.url;
	}

	public boolean getFileOfDifferentLength(String filename) {
		return getFileLengthed(false, filename, true); // it is ok if the file length has changed
	}

	public boolean getFile(boolean checkmd5, String filename) {
		return getFileLengthed(checkmd5, filename, false);
	}

	/**
	 * With lengthchange, an existing file whose size equals the server's Content-Length is kept;
	 * an unknown length (-1) never matches, so it is always fetched again.
	 */
	private boolean getFileLengthed(boolean checkmd5, String filename, boolean lengthchange) {
		
		long total = 0;
		long contentlength = -1;

		File ffile;
		
        // Bytes go to a side file named filename+"foo" and only take the real name in the finally
        // block, once the transfer has run to its end.
        try {
            file = context.getFileStreamPath(filename);
            ffile = context.getFileStreamPath(filename+"foo");
        } catch (Exception e) {
        	file = new File(filename);
        	ffile = new File(filename+"foo");
        }
		// checkedfiles is static, so each filename gets at most one md5 check per process.
		if (checkmd5) { 
			// only do the md5 check once
			if (checkedfiles.indexOf(filename) >= 0 ) checkmd5 = false;
			else checkedfiles.add(filename); 
		}
		// Download when the check is skipped, the remote md5 differs or could not be compared, or
		// the file is missing.
		if ( !checkmd5 || !MD5ok(context, file, url) || !file.exists()) {
			
			InputStream is = null;
			FileOutputStream fout = null;
			boolean done = false; // the transfer ran through, not short of any announced length
			try {
				HttpEntity he = EntityFromWeb(url);
				contentlength = he.getContentLength(); // isn't always set
				
				if (file.exists()) {
					// is the file already of the correct length?
					if (lengthchange && ( file.length() == contentlength)) {
						Log.i(TAG, "ALREADY OF PROPER LENGTH "+file.getName());
						return true;
					}
					file.delete();
				}

				file.getParentFile().mkdirs(); // in case the directory in the local path doesn't exist yet
				ffile.createNewFile();	
				is = he.getContent();

				if (is == null) {
					Log.i("GETFILE", "LoadFromWeb returned null stream");	// at least trap it.
					return false;
				}
				
				fout = new FileOutputStream(ffile);
				
				byte[] buffer = new byte[2048];
				// abort is polled between reads, so a stop takes effect after the current
				// 2048-byte read returns.
				while (!abort) {
					int n = is.read(buffer); // could be enhanced to base this on content length
					if (n < 0) break;
					if (n > 0) {
						total += n;
						fout.write(buffer, 0, n);
					}
				}
				
				// contentlength is -1 when the server sent none, so a length mismatch is only
				// reported when it is known.
				if (!abort && total != contentlength && contentlength >= 0) {
					Log.i(DBG ? TAG : "GETFILE", "GETFILE ONLY GOT "+total+" of "+contentlength+" bytes");
				}
				
				if (fout != null) {
					fout.flush();
					fout.close();
				}
				if (is != null) is.close();
				done = total >= contentlength;
			} 
			catch (Exception e) { 
				// transfer interrupted mid stream
				System.out.println("Failed after reading "+total+" "+e.toString());
				return false;
			} finally {
				// A transfer that did not run through (it failed, had no stream, was not needed, or
				// ended short of the announced length, aborted or not) drops the side file and releases
				// the request instead of renaming it.
				if (!done) {
					Log.i(DBG ? TAG : "GETFILE", "DROPPED DOWNLOAD "+file.getName()+" got "+total);
					if (g_httpget != null) g_httpget.abort();
					try { if (fout != null) fout.close(); if (is != null) is.close(); } catch (IOException e) { }
					ffile.delete();
					if (checkmd5) context.getFileStreamPath(file.getName()+".md5").delete(); // so the next check fetches again
				} else {
					ffile.renameTo(file);
				}
				g_httpget = null;
			}
			// Aborted runs report false even when a file was kept.
			return done && !this.abort;
		}
		return !this.abort;
	}

	/**
	 * Returns true when the first 20 characters of md5.txt next to dburl match those stored in
	 * "<name>.md5"; otherwise stores the fetched ones and returns false. False as well when md5.txt
	 * could not be read.
	 */
	public boolean MD5ok(Context context, File checkme, String dburl) {
		
		String md5urlstring = dburl.substring(0,dburl.lastIndexOf('/')) + "/md5.txt";
		InputStream is = LoadFromWeb(md5urlstring);
		File md5file = null;
		
		if (is != null) {
			byte[] buffer = new byte[40]; // leave room for up to two md5's
			try {
				String newmd5, oldmd5;
				int j = 0;
				int k = 0;
				
				// k never passes 19 before a read of 20, so the last byte written is at index 38
				// and fits the 40-byte buffer.
				while (k < 20) {
					j = is.read(buffer, k, 20);
					if (j < 0) break;
					k += j;
				}
				newmd5 = new String (buffer, 0, 20 );
				
				String name = checkme.getName() + ".md5";
				md5file = context.getFileStreamPath(name);
				
				if (md5file.exists()) {
					char[] fbuffer = new char[40];
					FileReader fr = new FileReader(md5file);
					j = 0;
					k = 0;
					while (k < 20) {
						j = fr.read(fbuffer, k, 20);
						if (j < 0) break;
						k+=j;
					}
					fr.close();
					oldmd5 = new String(fbuffer, 0, 20);	
					if (oldmd5.equals(newmd5)) {
						md5file = null; // unchanged, so don't write it
					}				
				}
			} catch (Exception e) {	
				return false; // not compared - let the downloader download it!
			} finally {
				try {
					if (is != null) is.close();
					if (md5file != null) { 
						md5file.createNewFile(); 
						FileOutputStream fout = new FileOutputStream(md5file);
						fout.write(buffer, 0, 20);
						fout.flush();
						fout.close();
					}
				} catch (Exception e2) { }
			}
		}
		return (is != null && md5file == null);
	}

	public void delete() {
		if (file != null && file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Returns null when the request or the entity fails; clears g_httpget, so this request cannot
	 * be aborted through it.
	 */
	private static InputStream LoadFromWeb(String dburl) {
		HttpEntity he = EntityFromWeb(dburl);
		g_httpget = null;
		InputStream is = null;
		if (he != null) {
			try {
				is = he.getContent();
				if (is == null) Log.e(TAG, "LOADFROMWEB NO STREAM!");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return is;
	}

	private static HttpEntity EntityFromWeb(String dburl) {
		
		HttpEntity he = null;
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpGet httpGet = new HttpGet(dburl);
		
		try {
			HttpResponse response = httpClient.execute(httpGet, localContext);
			he = response.getEntity();
			// g_httpget is static and shared, so it always refers to the latest successful request
			// of any instance.
			g_httpget = httpGet;	// don't put this in if exception...
			Log.i(TAG, "LOADFROMWEB "+he.getContentLength()+" bytes of "+he.getContentType());
		} catch(Exception e) { 
			e.printStackTrace(); 
		}
		return he;
	}

	private class XMLHandler extends DefaultHandler {

		String key;
		Stack<Integer> keys;
		
		@Override
		public void startDocument() {
			xmlMap = new HashMap<String, String>();
			keys = new Stack<Integer>();
			key = "";
		}

		@Override
		public void endDocument() { }

		@Override
		public void startElement(String uri, String name, String qName, Attributes atts) {
			if (qName.length() == 0) qName = name;

			// Each element pushes the key length it started from, and endElement cuts the key back
			// to it.
			keys.push(key.length());
			// The root element is recorded but never becomes part of a key.
			if (outertag == null) {
				 outertag = qName;
			} else {
				if (itemtag.equals(qName)) {
					// the samples all have items inside lists with the same name like
					// <Contents>...</Contents>
					qName += itemcounter++;
				}
			
				if (key.length() > 0) {
					key += '.';
				}
				key += qName;
			}
		}

		@Override
		public void endElement(String uri, String name, String qName) {
			key = key.substring(0,keys.pop());
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			// Text directly inside the root has an empty key and is dropped.
			if (key.length() > 0 ) {
				String s = new String(ch, start, length);
				String v = xmlMap.get(key);
				if (v == null) v = s;
				else v = v + s;
				xmlMap.put(key, v);
			}
		}
	}	
}
