/*
 * Builds and shows AlertDialogs with up to three buttons. Every public shortcut forwards to
 * showDialog, using the system OK and Cancel labels where no text is given. showDialog maps left
 * to the positive button, center to the neutral button and right to the negative button.
 */
package az_88363.cloudnest.com.az_88363.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class SimpleAlertDialog {

    public static void showAlert(Context context, String title, String msg) {
        showDialog(context, title, msg, null, null, context.getString(android.R.string.ok), null,null,null);
    }


    public static void showAlert(Context context, String title, String msg, DialogInterface.OnClickListener okClick) {
        showDialog(context, title, msg, null, null, context.getString(android.R.string.ok), okClick,null,null);
    }

    //Yes / No 形式
    public static void showConfirm(Context context, String title, String msg, DialogInterface.OnClickListener yesClick ) {
        // OK is the positive button and Cancel the negative; Cancel gets no listener, so it only
        // dismisses the dialog.
        showDialog(context, title, msg, context.getString(android.R.string.ok), yesClick, null,null, context.getString(android.R.string.cancel), null);
    }


    //指定Yes文字
    public static void showConfirm(Context context, String title, String msg, String yesText, DialogInterface.OnClickListener yesClick, String noText) {
        // No center button here; a null yesText or noText leaves that button out.
        showDialog(context, title, msg, yesText, yesClick, null,null, noText, null);
    }

    //Yes / No 形式
    public static void showConfirm(Context context, String title, String msg, DialogInterface.OnClickListener yesClick , DialogInterface.OnClickListener noClick ) {
        showDialog(context, title, msg, context.getString(android.R.string.ok), yesClick, null,null, context.getString(android.R.string.cancel), noClick);
    }


    /**
     * A null context makes this a no-op. A null label omits its button, and a label given with a
     * null listener gets dismissClick, so every button shown at least closes the dialog.
     */
    public static void showDialog(Context context, String title, String msg, String leftText, DialogInterface.OnClickListener leftClick, String centerText, DialogInterface.OnClickListener centerClick,   String rightText, DialogInterface.OnClickListener rightClick) {
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(msg);
            DialogInterface.OnClickListener dismissClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

            if (leftText != null)
                builder.setPositiveButton(leftText, (leftClick == null) ? dismissClick : leftClick);
            if (centerText != null)
                builder.setNeutralButton(centerText, (centerClick == null) ? dismissClick : centerClick);
            if (rightText != null)
                builder.setNegativeButton(rightText, (rightClick == null) ? dismissClick : rightClick);

            // Exceptions from create or show are printed and swallowed, so the caller gets no
            // signal that the dialog did not appear.
            try {

                AlertDialog ad = builder.create();
                ad.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
