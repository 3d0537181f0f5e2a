/*
 * Shows app messages as toasts. showToast reuses one custom toast and its inflated title and info
 * views across calls, while show makes a fresh standard toast each time. This state lives in
 * static fields, so every caller shares the same toast.
 */
package com.nornenix.ebook.app.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nornenix.ebook.app.R;

public class ToastUtils {
	protected static Toast toast = null;
	private static View toastView;
	private static TextView infoView;
	private static TextView titleView;
	private static String lastMessage;
	private static long lastShowTime=0;
	private static long currentTime=0;

	public static void showToast(Context context, String title, String info) {
		try {
			// The first call builds the toast and view from the application context, so no
			// Activity is kept. Later calls only change the text and show the toast again.
			if (toast==null) {
				context = context.getApplicationContext();
				toast =new Toast(context);
				// The layout is inflated with the application context and kept for later
				// calls.
				if (toastView==null){
					toastView=View.inflate(context, R.layout.view_toast_bg,null);
					titleView=toastView.findViewById(R.id.view_toast_title_txt);
					infoView=toastView.findViewById(R.id.view_toast_info_txt);
				}
				titleView.setText(title);
				infoView.setText(info);
				toast.setView(toastView);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM, 0, DisplayUtils.dpToPxRounded(130));
				toast.show();
				lastShowTime = System.currentTimeMillis();

			} else {
				currentTime = System.currentTimeMillis();
				// When the info equals the last recorded message, it is shown again only if the
				// clock is at least one millisecond past lastShowTime. New info is stored as
				// lastMessage.
				if(info.equals(lastMessage)){

					if (currentTime-lastShowTime>0){
						titleView.setText(title);
						infoView.setText(info);
						toast.show();
					}

				} else{
					lastMessage =info;
					titleView.setText(title);
					infoView.setText(info);
					toast.show();


				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		lastShowTime=currentTime;
	}

	/** A plain short toast; the app's one toast helper for messages. */
	public static void show(Context context, String message) {
		// Uses the application context, so the toast does not depend on the caller's lifecycle.
		Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	public static void show(Context context, int resId) {
		show(context, context.getString(resId));
	}
}
