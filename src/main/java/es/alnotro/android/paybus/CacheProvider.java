/*
 * Caches HTTP responses for a WebView as serialized CacheElement files in the app's private
 * storage, each named by the SHA-1 hex of its URL. SetResource stores a 200 or 204 response and
 * then reads it back through GetResource. GetResource turns a stored element into a
 * WebResourceResponse, or returns null when nothing is cached or reading fails.
 */
package es.alnotro.android.paybus;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.InputStreamEntity;

public class CacheProvider {
	final static String TAG = "CacheProvider";
	Context ctx;
	public CacheProvider(Context ctx) {
		this.ctx = ctx;
	}
    /**
     * Writes each byte as two lowercase hex digits, high nibble first; the do-while body runs
     * twice per byte (two_halfs 0, then 1), so 0x3C gives "3c".
     */
    private static String convertToHex(byte[] data) {
    	StringBuilder buf = new StringBuilder();
    	for (byte b : data) {        
    		int halfbyte = (b >>> 4) & 0x0F;
    		int two_halfs = 0;
    		do {
    			buf.append(((halfbyte >= 0) && (halfbyte <= 9)) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
    			halfbyte = b & 0x0F;
    		} while(two_halfs++ < 1);
    	}
    	return buf.toString();
    }

	private static String SHA1(String text)
			throws NoSuchAlgorithmException, UnsupportedEncodingException  {

		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// ISO-8859-1 encodes every char as exactly one byte, so text.length() equals the byte
		// count passed to update.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		byte[] sha1hash = md.digest();
		return convertToHex(sha1hash); 
	}

    /**
     * A missing file is an ordinary cache miss and returns null without logging; read, class or
     * digest errors are logged and also return null.
     */
    public WebResourceResponse GetResource(String url) {
		WebResourceResponse ret = null; 
		try {
			try (FileInputStream fin = ctx.openFileInput(SHA1(url));
					ObjectInputStream ois = new ObjectInputStream(fin)) {
				CacheElement elem= (CacheElement) ois.readObject();
		        ByteArrayInputStream inputStream = new ByteArrayInputStream(elem.getData());
		        ret = new WebResourceResponse(
				elem.getMimeType(),
				elem.getEncoding(),
				inputStream);
			}
		} catch (FileNotFoundException e) {
			// No file, not cached yet 
		} catch (IOException | ClassNotFoundException | NoSuchAlgorithmException e) {
			Log.e(TAG, "Cache error: " + url, e);
			return null;
		}
		return ret;
    }
    
    public WebResourceResponse SetResource(String url, HttpResponse httpResponse) throws IOException, NoSuchAlgorithmException {
    	
    	CacheElement elem =  new CacheElement();
		// Only 204 and 200 responses are cached; any other status is logged and returns null
		// without writing a file.
		switch (httpResponse.getStatusLine().getStatusCode()) {
		case 204: // No content
			elem.setData(new byte[] {});
	    	break;
		case 200: // Success
	    	if (httpResponse.getEntity().getContentType() != null) {
	    		String mime = httpResponse.getEntity().getContentType().getValue();
	    		// For "text/html; charset=UTF-8; x" the MIME type becomes "text/html", the rest "
	    		// charset=UTF-8; x" is cut after "charset=" to "UTF-8; x", and the encoding
	    		// becomes "UTF-8". Without ';' the whole value is the MIME type and no encoding is
	    		// set.
	    		int v = mime.indexOf(';');
	    		if (v >= 0) {
	    			elem.setMimeType(mime.substring(0, v));
	    			mime = mime.substring(v + 1 );
	    			String tag = "charset=";
	    			v = mime.indexOf(tag);
	    			if (v >= 0) {
	    				mime = mime.substring(v + tag.length());
	    				v = mime.indexOf(';');
	    				if (v >= 0)
	    					elem.setEncoding(mime.substring(0, v));
	    				else
	    					elem.setEncoding(mime);
	    			}
	    		} else 
	    			elem.setMimeType(mime);
	    	}
	    	// A compressed body is stored decoded: its content encoding is no character encoding
	    	HttpEntity entity = httpResponse.getEntity();
	    	// gzip and deflate bodies are wrapped in decompressing streams so the stored bytes are
	    	// plain; the length -1 marks the size as unknown.
	    	String coding = entity.getContentEncoding() != null ? entity.getContentEncoding().getValue() : null;
	    	if ("gzip".equalsIgnoreCase(coding))
	    		entity = new InputStreamEntity(new GZIPInputStream(entity.getContent()), -1);
	    	else if ("deflate".equalsIgnoreCase(coding))
	    		entity = new InputStreamEntity(new InflaterInputStream(entity.getContent()), -1);
			try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
				entity.writeTo(os);
				elem.setData(os.toByteArray());
			}
			break;
		default:
			Log.d(TAG, "Res " + url + " STATUS: " + httpResponse.getStatusLine().getStatusCode());
			return null;
		}

		// Uses the same SHA-1 file name that GetResource opens, so the entry is found by URL.
		try (FileOutputStream fos = ctx.openFileOutput(SHA1(url), Context.MODE_PRIVATE);
				ObjectOutputStream os = new ObjectOutputStream(fos)) {
			os.writeObject(elem);
		} catch (IOException e) {
			// No partial cache file is left behind
			ctx.deleteFile(SHA1(url));
			throw e;
		}
		// Returns a response read back from the stored file rather than from the consumed HTTP
		// entity, so a failed read yields null.
		return GetResource(url);
    }
}
