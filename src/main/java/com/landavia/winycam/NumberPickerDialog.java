/*
 * Static helpers that build and show an OK-only dialog holding a number picker, and let the OK
 * handler find that picker again to read the chosen value.
 */
package com.landavia.winycam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import kr.co.obsara.dashcam.R;

public class NumberPickerDialog {
    /**
     * The dialog is shown before the window is sized and the picker is looked up, since its
     * content view is only in place after show. The window is fixed at 300 by 300 dp scaled by
     * density, for example 600 by 600 pixels at density 2. Min and max are set before the value
     * because setValue clamps to the current range. dispValues, when given, needs at least max -
     * min + 1 entries.
     */
    public static AlertDialog show(Context context, ViewGroup view, String title, int min, int max, int val, String[] dispValues, final DialogInterface.OnClickListener onOK) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setPositiveButton(context.getResources().getString(R.string.ok), onOK);
        final AlertDialog adlg = builder.create();
        View dlgView = adlg.getLayoutInflater().inflate(R.layout.dlg_number_picker, view, false);
        adlg.setView(dlgView);
        adlg.show();
        float density = context.getResources().getDisplayMetrics().density;
        adlg.getWindow().setLayout((int)(300.f * density), (int)(300.f * density));
        NumberPicker np = getNumberPicker(adlg);
        np.setMinValue(min);
        np.setMaxValue(max);
        np.setValue(val);

        if (dispValues != null) {
            np.setDisplayedValues(dispValues);
        }
        return adlg;
    }

    public static NumberPicker getNumberPicker(AlertDialog dlg) {
        return (NumberPicker)dlg.findViewById(R.id.np_number_picker);
    }

}
