package es.alnotro.android.paybus;

import java.io.Serializable;

/**
 * One cached web resource as CacheProvider stores it: its bytes, MIME type and encoding.
 */
public class CacheElement implements Serializable {
	private static final long serialVersionUID = 1L;

	private byte[] data;
	private String mimeType;
	private String encoding;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
