/*
 * Turns a TextView into a check box drawn with background images: a normal and a pressed image for
 * each of the unchecked and checked states, plus text colors for unchecked, checked and disabled.
 * m_resIdOnNormal and m_resIdOnPress hold the image pair for the current state. setCheck and
 * setEnabled point them at the right pair, and the touch listener switches between them. Touches
 * never change the checked state, so the caller must call setCheck, for example from a click
 * listener.
 */
package kr.co.solvodor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import kr.co.obsara.dashcam.R;

public class ImageCheckBox extends TextView
{
	private boolean m_checked;
	private int m_resIdOnUncheckedNormal;
	private int m_resIdOnUncheckedPress;
	private int m_resIdOnCheckedNormal;
	private int m_resIdOnCheckedPress;

	private int m_nUncheckedTextColor;
	private int m_nCheckedTextColor;
	private int m_nDisabledTextColor;

	/**
	 * Image pair for the current checked state, read by the touch listener and by
	 * setEnabled(true).
	 */
	private int m_resIdOnNormal;
	private int m_resIdOnPress;

	public ImageCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public ImageCheckBox(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs)
	{
		m_checked = false;
		
		// A missing press image falls back to the normal image of the same state, and missing
		// colors fall back to the current text color.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.image_check_box);
		// Keep this order: each pressed-image default on the next lines reads the normal id set
		// just before it. A missing normal image leaves id 0, and setBackgroundResource(0) removes
		// the background.
		setResOnUncheckedNormal(typedArray.getResourceId(R.styleable.image_check_box_on_unchecked_normal, 0));
		setResOnUncheckedPress(typedArray.getResourceId(R.styleable.image_check_box_on_unchecked_press, m_resIdOnUncheckedNormal));
		setResOnCheckedNormal(typedArray.getResourceId(R.styleable.image_check_box_on_checked_normal, 0));
		setResOnCheckedPress(typedArray.getResourceId(R.styleable.image_check_box_on_checked_press, m_resIdOnCheckedNormal));
		
		setResOnUncheckedTextColor(typedArray.getColor(R.styleable.image_check_box_on_unchecked_text_color, getCurrentTextColor()));
		setResOnCheckedTextColor(typedArray.getColor(R.styleable.image_check_box_on_checked_text_color, getCurrentTextColor()));
		setResOnDisabledTextColor(typedArray.getColor(R.styleable.image_check_box_on_disabled_text_color, getCurrentTextColor()));
		typedArray.recycle();
		
		m_resIdOnNormal = m_resIdOnUncheckedNormal;
		m_resIdOnPress = m_resIdOnUncheckedPress;
		
		setTextColor(m_nUncheckedTextColor);
		setBackgroundResource(m_resIdOnNormal);

		setOnTouchListener(
			new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					// Multi-touch pointer events match none of these cases and leave the
					// background as it is.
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
					// Returning false leaves the event to the view's own handling, so click
					// listeners still fire.
					return false;
				}
			}
		);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		if ( enabled )
		{
			if ( m_checked )
			{
				setTextColor(m_nCheckedTextColor);
			}
			else
			{
				setTextColor(m_nUncheckedTextColor);
			}
			setBackgroundResource(m_resIdOnNormal);
		}
		else
		{
			setTextColor(m_nDisabledTextColor);
			// A disabled box always shows the unchecked normal image, even when it is checked.
			setBackgroundResource(m_resIdOnUncheckedNormal);
		}
	}

	/**
	 * Sets the state without calling any listener. While the box is disabled, it keeps the
	 * disabled look and only records which images to show later.
	 */
	public void setCheck(boolean check)
	{
		m_checked = check;
		
		if ( isEnabled() )
		{
			if ( check )
			{
				m_resIdOnNormal = m_resIdOnCheckedNormal;
				m_resIdOnPress = m_resIdOnCheckedPress;
				setTextColor(m_nCheckedTextColor);
			}
			else
			{
				m_resIdOnNormal = m_resIdOnUncheckedNormal;
				m_resIdOnPress = m_resIdOnUncheckedPress;
				setTextColor(m_nUncheckedTextColor);
			}

			setBackgroundResource(m_resIdOnNormal);
		}
		else
		{
			// The images for the new state are kept, so setEnabled(true) shows them.
			m_resIdOnNormal = check ? m_resIdOnCheckedNormal : m_resIdOnUncheckedNormal;
			m_resIdOnPress = check ? m_resIdOnCheckedPress : m_resIdOnUncheckedPress;
			setTextColor(m_nDisabledTextColor);
			setBackgroundResource(m_resIdOnUncheckedNormal);
		}
	}
	
	public boolean isChecked()
	{
		return m_checked;
	}

	/**
	 * The image setters only store the id; the background changes at the next setCheck, setEnabled
	 * or touch.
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

	public int getResOnUncheckedTextColor()
	{
		return m_nUncheckedTextColor;
	}

	public void setResOnUncheckedTextColor(int res)
	{
		m_nUncheckedTextColor = res;
	}

	public int getResOnCheckedTextColor()
	{
		return m_nCheckedTextColor;
	}

	public void setResOnCheckedTextColor(int res)
	{
		m_nCheckedTextColor = res;
	}

	public int getResOnDisabledTextColor()
	{
		return m_nDisabledTextColor;
	}

	public void setResOnDisabledTextColor(int res)
	{
		m_nDisabledTextColor = res;
	}

}
