/*
 * Confirmation dialog that asks whether a parsed URL should become the stream source. init must be
 * called before the dialog is shown; it supplies the URL for the message and the listener run on
 * "yes". "No" only dismisses the dialog. Each creation sends an analytics action.
 */
package ru.mirilia.radiowidget.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.mirilia.radiowidget.Analytics;
import ru.mirilia.radiowidget.R;

public class ParsedUriDialog extends DialogFragment {
	private static String TAG = "ParsedUriDialog";
	String url;
	DialogInterface.OnClickListener listener = null;
	/**
	 * Values are kept only in fields, so a dialog recreated by the framework starts with both of
	 * them null.
	 */
	public void init(String url, DialogInterface.OnClickListener positiveL) {
		this.url = url;
		listener = positiveL;

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The string resource must contain a format placeholder, which receives the URL.
		builder.setMessage(String.format(getString(R.string.setUrlAsSource), url))
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(R.string.yes, listener);
		Analytics.sendAction("Book", "playList", "Import URL");
		// Create the AlertDialog object and return it
		return builder.create();
	}

}
