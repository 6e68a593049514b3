package com.ixvirio.meter.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.ixvirio.meter.R;
import com.ixvirio.meter.ui.activities.SetDataPlanActivity;

import java.util.Locale;

/**
 * Takes the data already used in this cycle, in MB. OK hands it to SetDataPlanActivity (an empty
 * or invalid amount gives 0); cancel leaves it as it was.
 */
public class DataPlanUsedDialog extends AlertDialog {

    private static final double BYTES_IN_MB = 1024 * 1024;

    private final EditText usedAmount;

    public DataPlanUsedDialog(final Context context) {
        super(context);
        setTitle(R.string.DataPlanAlreadyUsed);
        usedAmount = new EditText(context);
        usedAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        setView(usedAmount);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                long bytes = 0;
                try {
                    bytes = (long)(Double.parseDouble(usedAmount.getText().toString().trim()) * BYTES_IN_MB);
                } catch (NumberFormatException e) {
                    // empty or invalid amount: nothing used
                }
                ((SetDataPlanActivity)context).setUsedBytes(bytes);
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener)null);
    }

    public void setUsedBytes(final long usedBytes) {
        usedAmount.setText(usedBytes > 0 ? String.format(Locale.US, "%.2f", usedBytes / BYTES_IN_MB) : "");
    }
}
