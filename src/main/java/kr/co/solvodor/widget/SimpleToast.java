/*
 * Keeps one shared instance tied to the last context asked for. Each new message cancels the toast
 * that instance showed before, so its messages do not queue up.
 */
package kr.co.solvodor.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * One toast per context: a new message replaces the one still showing.
 */
public class SimpleToast
{
	private static SimpleToast mInstance;
	private Context mContext;
	private Toast mToast;

	private SimpleToast(Context context)
	{
		mContext = context;
	}

	public static SimpleToast getInstance(Context context)
	{
		// Compared by reference: a different context gets a fresh instance.
		if (mInstance == null || mInstance.mContext != context)
		{
			mInstance = new SimpleToast(context);
		}
		return mInstance;
	}

	public void showToast(String msg)
	{
		if (mToast != null)
		{
			mToast.cancel();
		}
		mToast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
		mToast.show();
	}
}
