/*
 * Exposes methods that JavaScript in the WebView page can call, mostly delegating to MainActivity.
 * Work that touches views runs through runOnUiThread. ShowWarning and CheckEligibility block the
 * calling JavaScript thread until the UI side answers. Byte data crosses to the page as uppercase
 * hex strings and comes back through hexToBytes.
 */
package es.alnotro.android.paybus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONArray;

public class JavaScriptInterface {
	final static String TAG = "JavaScriptInterface";
	MainActivity m;
	WebView v;
	
	JavaScriptInterface(MainActivity m, WebView v) {
		this.m = m;
		this.v = v;
	}

    @JavascriptInterface
    public void ShowToast(String toast) {
    	Toast.makeText(m, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Blocks the calling thread on syncToken until the user presses the positive button; the
     * dialog is not cancelable, so that button is what ends the wait.
     */
    @JavascriptInterface
    public void ShowWarning(final String msg) {
    	final Object syncToken = new Object(); 
    	m.runOnUiThread(new Runnable() {
    		public void run() {
    			new AlertDialog.Builder(m)
    			.setIcon(android.R.drawable.ic_dialog_info)
    			.setTitle(R.string.warning)
    			.setMessage(msg)
    			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					synchronized(syncToken) {
    						syncToken.notify();
    					}
    				}
    			})
    			.setCancelable(false)
    			.show();
    		}});
    	synchronized(syncToken) {
    		try {
    			syncToken.wait();
    		} catch(InterruptedException e) {
    		}
    	}

    }

    
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    
    /**
     * Two uppercase hex chars per byte, high nibble first; {0x0A, 0xFF} gives "0AFF". Masking with
     * 0xFF keeps negative bytes in 0–255.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads pairs of hex digits, so "0AFF" gives {10, -1}; an odd-length string makes charAt(i+1)
     * throw StringIndexOutOfBoundsException.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Passes true as readBlock's second argument, where ReadBlock passes false; a null result
     * reaches the page as null.
     */
    @JavascriptInterface
    public String ReadBlockSilent(int bloque) {
        byte[] data = m.readBlock(bloque, true, null, null);
        return data != null ? bytesToHex(data) : null;
    }


    @JavascriptInterface
    public String ReadBlock(int bloque) {
        byte[] data = m.readBlock(bloque, false, null, null);
        return data != null ? bytesToHex(data) : null;
    }

	@JavascriptInterface
    public void WriteBlock(int blockNumber, String content) {
    	Log.d(TAG, "Writing block " + blockNumber + " content: " + content);
    }
    
	/**
	 * Calls the page's updateFinished function; loadUrl is posted to the UI thread because the
	 * WebView is used there.
	 */
	@JavascriptInterface 
    public void CommitWrite() {
		Log.d(TAG, "Commiting write");
		m.runOnUiThread(new Runnable() {
			public void run() {
				v.loadUrl("javascript:updateFinished()");
			}
		});
    }

	/**
	 * A city counts as available when block 0 can be read with the given object ID and service
	 * manager AID.
	 */
	@JavascriptInterface
	public boolean IsCityAvailable(String soid, String serviceManagerAID) {
        byte[] oid = hexToBytes(soid);
   	    byte[] smaid = hexToBytes(serviceManagerAID);
   	    return m.readBlock(0, false, oid, smaid) != null;
    }
    
	@JavascriptInterface
	public boolean IsCityFavourite(String soid) {
		// Case-insensitive, so hex IDs match regardless of letter case.
		return m.getActiveSOID().toLowerCase().equals(soid.toLowerCase());
    }
    
	/**
	 * On failed activation both stored IDs are cleared to empty strings, which GetActiveSOID
	 * treats as no active city.
	 */
	@JavascriptInterface
	public void ActivateOID(String oidHex, String serviceManagerAID) {
		byte[] oidBytes = hexToBytes(oidHex);
		byte[] smaidBytes =  hexToBytes(serviceManagerAID);
		if (m.activateOID(oidBytes, smaidBytes)) {
			m.setActiveSOID(oidHex, serviceManagerAID);
		} else
			m.setActiveSOID("", "");
	}
    
    /**
     * Re-activates the stored IDs on each call; it returns "" when either is empty or activation
     * fails, and a failure also clears them.
     */
    @JavascriptInterface
    public String GetActiveSOID() {
    	String activeSOID = m.getActiveSOID();
    	String activeSMAID = m.getActiveSMAID();
    	if (activeSOID.length() > 0 && activeSMAID.length() > 0) {
    		if (m.activateOID(hexToBytes(activeSOID), hexToBytes(activeSMAID)))
    			return activeSOID;
    		m.setActiveSOID("", "");
    	} 
    	return "";
    }
    
    @JavascriptInterface
    public void clearCache() {
    	m.clearBlockCache();
    }
    
    @JavascriptInterface
    public void ExitApplication() {
    	m.exitApplication();
    }
    
    @JavascriptInterface
    public void AskGoHome() {
    	m.askGoHome();
    }
    
	/**
	 * Stores the three values as a JSON array string in that order, e.g. ["7","Main card","x"].
	 */
	@JavascriptInterface
    public void SetToken(String id, String description, String expiryDate) {
		JSONArray cardInfo = new JSONArray();
		cardInfo.put(id);
		cardInfo.put(description);
		cardInfo.put(expiryDate);
    	m.SetCardToken(cardInfo.toString());
    }
    
	@JavascriptInterface
    public String GetToken() {
    	return m.GetCardToken();
    }
    
	@JavascriptInterface
    public String GetMSISDN() {
    	return m.getMSISDN();
    }

	@JavascriptInterface
    public void Reload() {
		m.runOnUiThread(new Runnable() {
			public void run() {
    	        m.reloadPage(null);
			}
		});
    }
    
	@JavascriptInterface
    public String GetUID() {
		byte[] uid = m.getUID(false, null);
    	return uid != null ? bytesToHex(uid) : null;
    }
    
	@JavascriptInterface
    public String GetICCID() {
    	return m.getICCID();
    }
	
	@JavascriptInterface
	public String GetGCMToken() {
		return m.getGCMToken();
	}
	
	/**
	 * The one-element array lets the listener pass its result out of the anonymous class. The
	 * caller waits on syncToken; wait releases the lock so the listener's notify can run. An
	 * interrupt returns the default false.
	 */
	@JavascriptInterface
	public boolean CheckEligibility(final String serviceId, final boolean forceCheck) {
	    final boolean[] eligible = new boolean[1];
	    Object syncToken = new Object();
	    Log.d(TAG, "CheckEligibility called");
	    final MainActivity.IEligibilityListener listener = new MainActivity.IEligibilityListener() {
		public void eligibilityChecked(boolean eligibility) {
		    eligible[0] = eligibility;
		    synchronized(syncToken) {
		    	syncToken.notify();
		    }
		}		
		};
	    // The UI thread may answer at once, so the wait is entered before it can notify
	    synchronized(syncToken) {
	    m.runOnUiThread(new Runnable() {
		public void run() {
		    Log.d(TAG, "Launching checkWalletServiceEligibility");
		    m.checkWalletServiceEligibility(serviceId, listener, forceCheck);
		}});
		try {
		    syncToken.wait();
		} catch(InterruptedException ex) {
		}
	    }
	    Log.d(TAG, "ServiceId " + serviceId + " Is Eligible=" + eligible[0]);
	    return eligible[0];
	}

	@JavascriptInterface
	public void SetCityName(final String name) {
		m.runOnUiThread(new Runnable() {
			public void run() {
		        m.setCityName(name);
			}
		});
	}
	/**
	 * Device maker and model come straight from android.os.Build.
	 */
	@JavascriptInterface
	public String GetManufacturer() {
		return Build.MANUFACTURER;
	}

	@JavascriptInterface
	public String GetModel() {
		return Build.MODEL;
	}

	@JavascriptInterface
	public String GetVersion() {
		return m.getVersion();
	}
}
