/*
 * Shows an overlay with a message by adding an inflated layout to a given parent, and removes it
 * again on dismiss. mbShow makes repeated show or dismiss calls harmless, since adding a view that
 * already has a parent throws.
 */
package kr.co.solvodor.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kr.co.obsara.dashcam.R;

public class ProgressView
{
	private ViewGroup mViewMy;
	private TextView mTvMsg;
	private ViewGroup mViewParent;
	private boolean mbShow;
	
	public ProgressView(Context context, ViewGroup viewParent)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false, so the view gets the parent's layout params but is added only in
		// show().
		mViewMy = (ViewGroup)inflater.inflate(R.layout.fragment_ing, viewParent, false);
		mViewMy.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				//뒤에 focus를 갖는 다른 컨트롤들이 touch가 되지 않도록하기 위해서 touch 이벤트를 소비한다.
				return true;
			}
		});
		// An alpha of 0xCF is 207 out of 255, so the black is about 81% opaque.
		mViewMy.setBackgroundColor(0xCF000000);	//배경색은 찐한 회색을 띠도록
		mTvMsg = (TextView)mViewMy.findViewById(R.id.tv_msg);
		mViewParent = viewParent;
	}
	
	public void setMessage(String msg)
	{
		mTvMsg.setText(msg);
	}
	
	public void show()
	{
		if ( mbShow == false )
		{
			mViewParent.addView(mViewMy);
			mbShow = true;
		}
	}
	
	public void dismiss()
	{
		if ( mbShow != false )
		{
			mViewParent.removeView(mViewMy);
			mbShow = false;
		}
	}
}
