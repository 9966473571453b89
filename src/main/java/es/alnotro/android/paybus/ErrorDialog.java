package es.alnotro.android.paybus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class ErrorDialog extends DialogFragment {

    public String getName() { 
    	return getArguments().getString("name");
    }
    
    @SuppressLint("ValidFragment")
	public ErrorDialog(String message, String buttonText, String name) {
    	this();
    	Bundle args = new Bundle();
    	args.putString("message", message);
    	args.putString("buttonText", buttonText);
    	args.putString("name", name);
    	setArguments(args);
    }

    public ErrorDialog() {
    	setCancelable(false);
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface ErrorDialogListener {
        public void onErrorDialogDismiss(DialogFragment dialog, String name);
    }

    // Use this instance of the interface to deliver action events
    ErrorDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the ErrorDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        // Instantiate the ErrorDialogListener so we can send events to the host
        mListener = (ErrorDialogListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        final String name = args.getString("name");
        getDialog().setTitle(R.string.initial_verifications);

    	View dialogView;
    	dialogView = inflater.inflate(R.layout.error_dialog, container);
        TextView t = dialogView.findViewById(R.id.errorText);
        t.setText(Html.fromHtml(args.getString("message")));
        t = dialogView.findViewById(R.id.supportText);
        t.setText(Html.fromHtml(getString(R.string.customerCareHtml)));
        Button b = dialogView.findViewById(R.id.errorDismissButton);
        b.setText(args.getString("buttonText"));
        b.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
                // Send the dismiss button event back to the host activity
                mListener.onErrorDialogDismiss(ErrorDialog.this, name);
        	}
        });
        return dialogView;
    }
}
