/*
 * Builds and immediately shows an AlertDialog with the caller's title and message. BtnMode picks
 * the buttons, and their labels come from the app's string resources. A button is added only when
 * its mode sets a label, so a listener for a button that isn't there is ignored.
 */
package kr.co.solvodor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import kr.co.obsara.dashcam.R;

public class SimpleDialog
{
	public static enum BtnMode
	{
		YES,
		CANCEL,
		YES_NO,
		YES_CANCEL;
	}

	public static void showAlertDialog(Context context, String title, String msg, BtnMode btnMode, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AlertDialog adlg = builder.create();
		
		adlg.setTitle(title);
		adlg.setMessage(msg);

		String nameOfPositiveBtn = null;
		String nameOfNegativeBtn = null;

		// btnMode must not be null, because a switch on a null enum reference throws
		// NullPointerException. YES uses the ok label, and CANCEL adds only a negative button.
		switch (btnMode)
		{
        case YES:
            nameOfPositiveBtn = context.getResources().getString(R.string.ok);
            break;

        case CANCEL:
            nameOfNegativeBtn = context.getResources().getString(R.string.cancel);
            break;

        case YES_NO:
            nameOfPositiveBtn = context.getResources().getString(R.string.yes);
            nameOfNegativeBtn = context.getResources().getString(R.string.no);
            break;

        case YES_CANCEL:
            nameOfPositiveBtn = context.getResources().getString(R.string.yes);
            nameOfNegativeBtn = context.getResources().getString(R.string.cancel);
            break;

        default:
			break;
		}

		if (nameOfPositiveBtn != null)
		{
			adlg.setButton(DialogInterface.BUTTON_POSITIVE, nameOfPositiveBtn, onPositive);
		}
		
		if (nameOfNegativeBtn != null)
		{
			adlg.setButton(DialogInterface.BUTTON_NEGATIVE, nameOfNegativeBtn, onNegative);
		}

		adlg.show();
	}

}
