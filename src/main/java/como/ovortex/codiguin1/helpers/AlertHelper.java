package como.ovortex.codiguin1.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

public class AlertHelper {

    public interface MyCallback {
        void onSucess(int dialogAction);
    }

    public static void showAlert(Context context, String title, String message, String positiveText, String negativeText, boolean cancelable, final MyCallback callback) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY))
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onSucess(1);
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onSucess(0);
                    }
                })
                .show();
    }
}
