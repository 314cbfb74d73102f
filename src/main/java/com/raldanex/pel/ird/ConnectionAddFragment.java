package com.raldanex.pel.ird;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raldanex.pel.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Fragment for Dialog prompting user for required details for connecting to the PEL via WiFi 
 */
public class ConnectionAddFragment extends DialogFragment implements AdapterView.OnItemSelectedListener {

	// The EditText for specifying a user-defined IRD server name
	private EditText irdServerUrl;
	
    /*
     * Receives the dialog's button callbacks.
     * Each method passes the DialogFragment in case the host needs to query it.
     */
    public interface NoticeDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog, String irdServerUrl, String serial, String password);
        public void onDialogNegativeClick(DialogFragment dialog);
    }
	
    /**
     * Must be set through setNoticeDialogListener before a button is pressed, or the click
     * handlers throw NullPointerException.
     */
    private NoticeDialogListener mListener;
    
    /**
     * Decided by position, not text: only the first two entries of connect_ird_server_url_entries
     * hide the URL field. Reordering that array changes which choice shows it.
     */
    public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id) {
    	// show the irdServerUrl EditText if "Other" is selected
    	if (pos > 1) {
    		irdServerUrl.setVisibility(EditText.VISIBLE);
    		irdServerUrl.requestFocus();
    	} else {
    		irdServerUrl.setVisibility(EditText.GONE);
    	}
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }

	public void setNoticeDialogListener(NoticeDialogListener listener) {
		mListener = listener;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.fragment_connection_add_ird, null);
        
        // get the EditText objects
		irdServerUrl = view.findViewById(R.id.ird_server_url);
		final EditText pelSerial = view.findViewById(R.id.pel_serial);
		final EditText pelPassword = view.findViewById(R.id.pel_password);
		
		// populate and configure the type spinner
		final Spinner spinner = view.findViewById(R.id.ird_server_url_type);
		// irdServerUrl is assigned above this line, because onItemSelected uses it as soon as the
		// spinner reports a selection.
		spinner.setOnItemSelectedListener(this);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), 
        		R.array.connect_ird_server_url_entries, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // select the second server entry by default if the time zone is not in this list
        List<String> timeZonesUS = new ArrayList<>();
        // Short names of standard time; a zone whose name is not listed selects server entry 1
        // instead of entry 0.
        timeZonesUS.add("GMT-01:00");
        timeZonesUS.add("GMT-03:00");
        timeZonesUS.add("GMT-03:30");
        timeZonesUS.add("AST");
        timeZonesUS.add("EST");
        timeZonesUS.add("CST");
        timeZonesUS.add("MST");
        timeZonesUS.add("PST");
        timeZonesUS.add("AKST");
        timeZonesUS.add("HST");
        
        TimeZone timeZone = TimeZone.getDefault();
        
        // The name is for standard time in the default locale, so a US Eastern device reads EST
        // even in summer. Zones that show as a GMT offset not listed here get entry 1.
        if (!timeZonesUS.contains(timeZone.getDisplayName(false, TimeZone.SHORT)))
        	spinner.setSelection(1);
        
        builder.setView(view)
        // set the title
        .setTitle(getString(R.string.connect_ird_details_title))
        
        // add action button
        .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            // The choice is made by comparing text with connect_ird_server_url_other. Nothing here
            // checks the fields, so empty URL, serial or password reach the listener as empty
            // strings.
            public void onClick(DialogInterface dialog, int id) {
            	// return the selected values to the listener
            	// get the IRD server URL from the spinner unless "Other" was selected
            	String irdServerUrlValue = spinner.getSelectedItem().toString();
            	// verify that the selected option is "Other"
            	if (irdServerUrlValue.equals(getString(R.string.connect_ird_server_url_other)))
            		irdServerUrlValue = irdServerUrl.getText().toString();
                mListener.onDialogPositiveClick(ConnectionAddFragment.this,
	                	// IRD server URL
	                	irdServerUrlValue,
	                	// PEL serial number
	                	pelSerial.getText().toString(),
	            		// PEL password
	                	pelPassword.getText().toString());
            }
        })

        // set cancel button
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The dialog is cancelled before the host is told, so the host sees it already
                // closing.
                ConnectionAddFragment.this.getDialog().cancel();
                mListener.onDialogNegativeClick(ConnectionAddFragment.this);
            }
        });

		// Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
		
		// The back key can still cancel, and that path calls neither listener method.
		dialog.setCanceledOnTouchOutside(false); // touches outside the dialog do not cancel it
		
        return dialog;
    }

	@Override
	public void onDetach() {
		super.onDetach();
	}

}
