/*
 * An ImageButton that shows one of four background images, normal or pressed for the unchecked and
 * checked states, read from the same image_check_box attributes as ImageCheckBox. toggle sets the
 * state and points the current image pair at it, and the touch listener switches between the pair
 * on press and release. Unlike ImageCheckBox, it has no text colors and no separate disabled look.
 */
package kr.co.solvodor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import kr.co.obsara.dashcam.R;

public class ImageToggleButton extends ImageButton
{
	private boolean m_checked;
	private int m_resIdOnUncheckedNormal;
	private int m_resIdOnUncheckedPress;
	private int m_resIdOnCheckedNormal;
	private int m_resIdOnCheckedPress;

	private int m_resIdOnNormal;
	private int m_resIdOnPress;

	public ImageToggleButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public ImageToggleButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs)
	{
		m_checked = false;
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.image_check_box);
		setResOnUncheckedNormal(typedArray.getResourceId(R.styleable.image_check_box_on_unchecked_normal, 0));
		// The pressed default reads the unchecked normal id set on the line before, so these calls
		// must stay in this order.
		setResOnUncheckedPress(typedArray.getResourceId(R.styleable.image_check_box_on_unchecked_press, m_resIdOnUncheckedNormal));
		setResOnCheckedNormal(typedArray.getResourceId(R.styleable.image_check_box_on_checked_normal, 0));
		setResOnCheckedPress(typedArray.getResourceId(R.styleable.image_check_box_on_checked_press, m_resIdOnCheckedNormal));
		typedArray.recycle();
		
		m_resIdOnNormal = m_resIdOnUncheckedNormal;
		m_resIdOnPress = m_resIdOnUncheckedPress;
		
		setBackgroundResource(m_resIdOnNormal);

		setOnTouchListener(
			new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					int action = event.getAction();
					
					switch(action)
					{
					case MotionEvent.ACTION_DOWN:
						setBackgroundResource(m_resIdOnPress);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						setBackgroundResource(m_resIdOnNormal);
						break;
					}
					// Returning false lets the button's own click handling run after the image
					// swap.
					return false;
				}
			}
		);
	}

	/**
	 * Sets the given state rather than flipping it, and calls no listener.
	 */
	public void toggle(boolean check)
	{
		m_checked = check;
		
		if ( check )
		{
			m_resIdOnNormal = m_resIdOnCheckedNormal;
			m_resIdOnPress = m_resIdOnCheckedPress;
		}
		else
		{
			m_resIdOnNormal = m_resIdOnUncheckedNormal;
			m_resIdOnPress = m_resIdOnUncheckedPress;
		}

		setBackgroundResource(m_resIdOnNormal);
	}
	
	public boolean getToggleState()
	{
		return m_checked;
	}

	/**
	 * A changed image id shows only after the next toggle call.
	 */
	public void setResOnUncheckedNormal(int res)
	{
		m_resIdOnUncheckedNormal = res;
	}

	public int getResOnUncheckedNormal()
	{
		return m_resIdOnUncheckedNormal;
	}

	public void setResOnUncheckedPress(int res)
	{
		m_resIdOnUncheckedPress = res;
	}

	public int getResOnUncheckedPress()
	{
		return m_resIdOnUncheckedPress;
	}

	public void setResOnCheckedNormal(int res)
	{
		m_resIdOnCheckedNormal = res;
	}

	public int getResOnCheckedNormal()
	{
		return m_resIdOnCheckedNormal;
	}

	public void setResOnCheckedPress(int res)
	{
		m_resIdOnCheckedPress = res;
	}

	public int getResOnCheckedPress()
	{
		return m_resIdOnCheckedPress;
	}
}
