/*
 * Shows the connect layout in a plain Dialog kept in a static field, so dismiss closes the last
 * one shown.
 */
package az_88363.cloudnest.com.az_88363;

import android.app.Activity;
import android.app.Dialog;

public class ConnectDialog {
	static Dialog dialog;

	public static void showDialog(Activity activity){
		dialog = new Dialog(activity);
		dialog.setContentView(R.layout.activity_connect);
		dialog.show();
	}

	public static void dismiss(){
		dialog.dismiss();
	}
}
