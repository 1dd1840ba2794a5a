/*
 * Shows a one-button notice alert with the nbbAlert message and reports the OK press to the
 * hosting activity, which must implement this class's own NoticeDialogListener. onAttach binds the
 * host as the listener and throws a ClassCastException naming it if the interface is missing. The
 * button passes this fragment back to the host.
 */
package valdazo.com.neutrinoelementplusx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class NbbDialogFragment extends DialogFragment {

    private NoticeDialogListener mListener;

    /**
     * Only a positive callback exists because the dialog has a single button; closing it any other
     * way calls nothing here.
     */
    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mListener = (NoticeDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.nbbAlert)
                .setTitle(R.string.nbb_title)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogPositiveClick(NbbDialogFragment.this);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
