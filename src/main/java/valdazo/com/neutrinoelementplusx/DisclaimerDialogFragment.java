/*
 * Shows a modal alert with the disclaimer text and Accept and Decline buttons, then hands the
 * user's answer to the hosting activity. The host must implement NoticeDialogListener. onAttach
 * binds the host before the dialog is built, and each button reports back with this fragment, so
 * the host can tell which dialog answered.
 */
package valdazo.com.neutrinoelementplusx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class DisclaimerDialogFragment extends DialogFragment {

    private NoticeDialogListener mListener;

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Fails at once with a ClassCastException that names the host if it does not implement the
     * listener. A missing implementation therefore shows at attach time, not on the first button
     * press.
     */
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
        builder.setMessage(R.string.disclamer_text)
                .setTitle(R.string.disclaimer_title)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogPositiveClick(DisclaimerDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDialogNegativeClick(DisclaimerDialogFragment.this);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
