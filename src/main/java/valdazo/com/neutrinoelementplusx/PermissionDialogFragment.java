/*
 * Asks the user about a permission through a modal alert with Accept and Decline buttons built
 * from the Permission strings, then forwards the choice to the host activity. The host must
 * implement this class's NoticeDialogListener. onAttach stores the host, and each button calls the
 * matching method with this fragment as its argument.
 */
package valdazo.com.neutrinoelementplusx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class PermissionDialogFragment extends DialogFragment {

    private NoticeDialogListener mListener;

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host without the interface fails here, before any button can be pressed, with a
        // ClassCastException that names it.
        try {
            mListener = (NoticeDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.Permission)
                .setTitle(R.string.Permission_Title)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogPositiveClick(PermissionDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegativeClick(PermissionDialogFragment.this);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
