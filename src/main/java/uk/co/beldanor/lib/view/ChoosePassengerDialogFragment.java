/*
 * Shows a dialog listing passenger counts from a string array resource and turns the tapped label
 * into a number for a Callback. The number is parsed from the label text. Counts above 4 go to
 * showDialogPassengers when the separate-vehicles flag resource is "true", and every other count
 * goes to changeNumPassengers. setCallback must be called before the user taps a row.
 */
package uk.co.beldanor.lib.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.utils.CrashlyticsWrapper;

public class ChoosePassengerDialogFragment extends DialogFragment {

    Callback callback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View v = getActivity().getLayoutInflater().inflate(R.layout.title_passengers, null);

        final String[] passengers = getResources().getStringArray(R.array.passengers_array);

        // Parsed once when the dialog is built and read later by the click handler.
        // Boolean.valueOf yields true only for "true" in any letter case.
        Boolean showSeparateVehiclesWarning = Boolean.valueOf(AmberApp.getInstance().getString(R.string.show_separate_vehicles_warning));

        ListAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.dialog_passengers, passengers) {

            class ViewHolder {
                TextView title;
            }

            ViewHolder holder;

            // Reuses recycled row views through the ViewHolder stored as the view's tag, so
            // findViewById runs only for new rows.
            public View getView(int position, View convertView, ViewGroup parent) {

                LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                if (convertView == null) {

                    convertView = mInflater.inflate(R.layout.dialog_passengers, null);
                    holder = new ViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(holder);
                }
                else {

                    holder = (ViewHolder) convertView.getTag();
                }

                holder.title.setText(passengers[position]);

                return convertView;
            }
        };

        // Set the dialog title
        builder.setCustomTitle(v)

                .setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // 4 is kept if the label's number can't be parsed, and that value always
                        // goes to changeNumPassengers.
                        int picked = 4;

                        try {

                            String passengerString = passengers[which];

                            // A range label uses its upper bound. For "5-8 people", start is the
                            // index after '-' (2) and end is the first space (3), giving "8". Each
                            // label needs a space after its number.
                            if (passengerString.contains("-")) {


                                int start = passengerString.indexOf("-") + 1;
                                int end = passengerString.indexOf(" ");

                                String pickedString = passengerString.substring(start, end);

                                picked = Integer.parseInt(pickedString);
                            }
                            else {

                                // A plain label is read from its start up to the first space, so
                                // "3 people" gives 3.
                                int start = 0;
                                int end = passengerString.indexOf(" ");

                                String pickedString = passengerString.substring(start, end);

                                picked = Integer.parseInt(pickedString);
                            }
                        }
                        catch (NumberFormatException e) {

                            CrashlyticsWrapper.logException(e);
                        }

                        // For example, a parsed 6 with the flag on calls showDialogPassengers(6).
                        // With the flag off, or for 4 or fewer, changeNumPassengers gets the
                        // value.
                        if (picked > 4 && showSeparateVehiclesWarning) {

                            callback.showDialogPassengers(picked);
                        }
                        else {

                            callback.changeNumPassengers(picked);
                        }
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setCallback(Callback callback) {

        this.callback = callback;
    }

    public interface Callback {

        // called when we should show the passengers dialog
        void showDialogPassengers(int numPassengers);

        // called when we should change the amount of passengers
        void changeNumPassengers(int numPassengers);
    }
}
