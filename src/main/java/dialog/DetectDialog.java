package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import io.albevex.wallet.R;

/**
 * The notice that the security module found something wrong with the device or the app. Its only
 * button closes the app.
 */
public class DetectDialog extends DialogFragment {

    public DetectDialog() {
    }

    public DetectDialog(Context context) {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.detect_title)
                .setMessage(R.string.detect_message)
                .setPositiveButton(R.string.detect_close, (dialog, which) -> {
                    Activity activity = requireActivity();
                    activity.finishAffinity();
                    Process.killProcess(Process.myPid());
                })
                .create();
    }
}
