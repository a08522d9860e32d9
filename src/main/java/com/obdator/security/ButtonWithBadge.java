package com.obdator.security;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that has callout text drawn in a badge above it.
 */
public class ButtonWithBadge extends Button 
{
	private static final int OFFSET_FROM_MIDPOINT = 0;
	private int m_badgeHeight;
	private int m_badgeWidth;
	private int m_adjustedHeight = 0;
	private String m_badgeText = "";
	private CalloutColor m_badgeColor = CalloutColor.Red;
	private Drawable m_badgeRed;
	private Drawable m_badgeYellow;

	/**
	 * Inflation constructor
	 */
	public ButtonWithBadge(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Inflation constructor
	 */
	public ButtonWithBadge(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}

	/**
	 * Basic constructor, in case ButtonWithBadge is instantiated 
	 * without XML inflation
	 */
	public ButtonWithBadge(Context context) 
	{
		super(context);
		init();
	}

	@Override
	public void draw(Canvas canvas) 
	{
		canvas.scale(.01f, .01f);
		super.draw(canvas);
	}

	protected void onDraw(Canvas canvas) 
	{
		// The button is shifted down by half the badge height so the badge can be drawn above it.
		int buttonTop = m_badgeHeight / 2 + OFFSET_FROM_MIDPOINT;

		// Undo the scaling applied in draw()
		canvas.scale(100f, 100f);

		// Draw the background below the badge area
		Drawable bg = getBackground();
		if( bg != null )
		{
			bg.setBounds(0, buttonTop, getWidth(), getHeight());
			bg.draw(canvas);
		}

		// Render the button content at the shortened height into a bitmap,
		// which is then drawn below the badge area.
		setMeasuredDimension(getMeasuredWidth(), 
				m_adjustedHeight - m_badgeHeight/2 + OFFSET_FROM_MIDPOINT);
		
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight() - buttonTop, Bitmap.Config.ARGB_8888);
		super.onDraw(new Canvas(bitmap));

		// Restore the full measured height
		setMeasuredDimension(getMeasuredWidth(), m_adjustedHeight);

		canvas.drawBitmap(bitmap, 0, buttonTop, null);
		
		if (m_badgeText.length() > 0)
		{
			int x = (getWidth() - m_badgeWidth) / 2;
			if (m_badgeColor == CalloutColor.Red)
			{
				m_badgeRed.setBounds(x, 0, x + m_badgeWidth, m_badgeHeight);
				m_badgeRed.draw(canvas);
			}
			else
			{
				m_badgeYellow.setBounds(x, 0, x + m_badgeWidth, m_badgeHeight);
				m_badgeYellow.draw(canvas);
			}
			
			TextPaint paint = new TextPaint();
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			paint.setTextSize(m_badgeHeight / 2);
			paint.setColor(Color.WHITE);
			canvas.drawText(m_badgeText,
					getWidth() / 2,
					m_badgeHeight * 3/4 - 2,
					paint);
		}
	}

	/**
	 * onMeasure adds half the badge height to our height to make room
	 * for the badge above the button.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// m_adjustedHeight keeps the badge space from being added more than once.
		if (m_adjustedHeight == 0)
		{
			m_adjustedHeight = getMeasuredHeight() + m_badgeHeight/2 + OFFSET_FROM_MIDPOINT;
		}
		else if (m_adjustedHeight < getMeasuredHeight())
		{
			// The measured height grew past the adjusted height; recompute the
			// adjusted height with the badge space added.
			m_adjustedHeight = getMeasuredHeight() + m_badgeHeight/2 + OFFSET_FROM_MIDPOINT;
		}
		
		setMeasuredDimension(getMeasuredWidth(), m_adjustedHeight);	
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Loads the badge drawables and their size; called by every constructor.
	 */
	private void init() 
	{
		m_badgeRed = getResources().getDrawable(R.drawable.callout_badge);
		m_badgeYellow = getResources().getDrawable(R.drawable.callout_badge_yellow);
		m_badgeHeight = m_badgeRed.getIntrinsicHeight();
		m_badgeWidth = m_badgeRed.getIntrinsicWidth();
	}

	public void setCalloutText(String text)
	{
		if (text == null)
			m_badgeText = "";
		else
			m_badgeText = text;
	}
	
	public void setCalloutColor(CalloutColor color)
	{
		m_badgeColor = color;
	}
	
	public enum CalloutColor
	{
		Red,
		Yellow,
	}
}
