package es.alnotro.android.paybus;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class LicenseDialog extends DialogFragment {

    public LicenseDialog() {
    	setCancelable(false);
    }
    
    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface LicenseDialogListener {
        public void onLicenseDialogAccept(DialogFragment dialog);
         public void onLicenseDialogReject(DialogFragment dialog);
     }

    // Use this instance of the interface to deliver action events
    LicenseDialogListener listener;

    // Override the Fragment.onAttach() method to instantiate the LicenseDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        // Instantiate the LicenseDialogListener so we can send events to the host
        listener = (LicenseDialogListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
          
      View dialogView;
      dialogView = inflater.inflate(R.layout.license_dialog, container);
      TextView t = dialogView.findViewById(R.id.licenseText);
      t.setText(Html.fromHtml(getString(R.string.licenseText)));
      Button b = dialogView.findViewById(R.id.licenseAcceptButton);
      Button c = dialogView.findViewById(R.id.licenseRejectButton);
      b.setOnClickListener(new View.OnClickListener() {
    	  public void onClick(View v) {
  	          // Send the positive button event back to the host activity
  	          listener.onLicenseDialogAccept(LicenseDialog.this);
    	  }
      });
      c.setOnClickListener(new View.OnClickListener() {
    	  public void onClick(View v) {
    	          // Send the negative button event back to the host activity
    	          listener.onLicenseDialogReject(LicenseDialog.this);
    	  }
      });

      return dialogView;
    }
}
