package uk.co.beldanor.lib.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.AmberDataHelper;

/**
 * Lists the vehicle types stored by VehicleTypeSyncService; a pick hands its title and key to the
 * callback, so setCallback must run before the user can choose.
 */
public class ChooseVehicleDialogFragment extends DialogFragment {

    Callback callback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final List<String> labels = new ArrayList<>();
        final List<String> keys = new ArrayList<>();

        Cursor cursor = AmberDataHelper.getVehicleTypes();
        while (cursor.moveToNext()) {
            labels.add(cursor.getString(cursor.getColumnIndex("title")));
            keys.add(cursor.getString(cursor.getColumnIndex("key")));
        }
        cursor.close();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_vehicle_title)
                .setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.changeVehicleType(labels.get(which), keys.get(which));
                    }
                });

        return builder.create();
    }

    public void setCallback(Callback callback) {

        this.callback = callback;
    }

    public interface Callback {

        // called with the chosen type's title and key
        void changeVehicleType(String label, String key);
    }
}
