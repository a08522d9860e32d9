package com.obdator.security;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obdator.engine.DefinitionCategoryEnum;
import com.obdator.engine.MalwareFoundItem;
import com.obdator.engine.MalwareFoundItemFile;

/*
 * These classes use an XML resource, set things inside them, and
 * return a View. It's easy to use them from within an activity,
 * just by using an XML tag.
 * If we want to dynamically add these, it is pretty easy.
 */
public class CustomLayouts {

	/*
	 *  The BodyBackgroundBand should be put in last within a RelativeLayout. 
	 *  (Add to the end of the LinearLayout files.) It fills the background 
	 *  of the app behind allother widgets.
	 */
	public static class BodyBackgroundBand extends RelativeLayout {
		/**
		 * Inflates into this view itself, so the band's children become its own children and need
		 * no further setup.
		 */
		public BodyBackgroundBand(Context context, AttributeSet attrs) {
			super(context, attrs);
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.new_band_body_background, this);						
		}
	}	
	
	/*
	 * The AntivirusBand is a large block that shows that the device is safe/unsafe.
	 * It must have two parameters (string or resource): the block heading, the safe status text.
	 * It can have a third parameter: the unsafe status text.
	 * To change to unsafe status, call:
	 *    setParameters(cbandHeadingResourceId, cbandResourceIdToSetAsSafeText, cbandResourceIdToSetAsUnsafeText);
	 *    setFailed(true, ButtonWithBadge.CalloutColor.Yellow);
	 * To toggle it back to safe status, call:
	 *    setParameters(cbandHeadingResourceId, cbandResourceIdToSetAsSafeText);
	 *    setFailed(false, ButtonWithBadge.CalloutColor.Yellow);
	 */
	public static class AntivirusBand extends LinearLayout {
		private Context m_context = null;

		/**
		 * The layout is inflated once here. setParameters and setFailed later look up their child
		 * views by id inside it.
		 */
		public AntivirusBand(Context context, AttributeSet attrs) {
			super(context, attrs);
			m_context = context;
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.new_band_antivirus, this);
		}
		
		/* Helper method to set the text and style */
		public void setParameters(int cbandMainLabelResourceId,
								  int cbandResourceIdToSetAsSafeText,
								  int cbandResourceIdToSetAsUnsafeText)
		{
            // Each id must be a real string resource, or getString throws. The strings are
            // resolved through the stored context before delegating.
            String label = m_context.getString(cbandMainLabelResourceId);
            String safeText = m_context.getString(cbandResourceIdToSetAsSafeText);
            String unsafeText = m_context.getString(cbandResourceIdToSetAsUnsafeText);
			setParameters(label, safeText, unsafeText);
		}

		/**
		 * Passes an empty unsafe text, so any earlier unsafe text is cleared rather than kept.
		 */
		public void setParameters(String cbandMainLabel, 
								  String cbandSafeText) {
			setParameters(cbandMainLabel, cbandSafeText, "");
		}
		
		/**
		 * This sets text only. Which of the safe and unsafe parts is visible is decided by
		 * setFailed, so switching state needs both calls.
		 */
		public void setParameters(String cbandMainLabel, 
								  String cbandSafeText,
								  String cbandUnsafeText)
		{
			TextView l;
			l = (TextView)findViewById(R.id.mainLabel);
			l.setText(cbandMainLabel);
			
			l = (TextView)findViewById(R.id.safeText);
			l.setText(cbandSafeText);
			
			l = (TextView)findViewById(R.id.unsafeText);
			l.setText(cbandUnsafeText);
		}
		
		/**
		 * The safe text and the unsafe layout are never visible together. The callout color is
		 * applied only when failing and is ignored on the safe path.
		 */
		public void setFailed(boolean fail, ButtonWithBadge.CalloutColor calloutColor) {
			if (fail) 
			{
				findViewById(R.id.safeText).setVisibility(View.GONE);
				findViewById(R.id.unsafeLayout).setVisibility(View.VISIBLE);
				((CalloutBadge)findViewById(R.id.unsafeCallout)).setColor(calloutColor);
			} 
			else 
			{
				findViewById(R.id.safeText).setVisibility(View.VISIBLE);
				findViewById(R.id.unsafeLayout).setVisibility(View.GONE);
			}
		}		
	}	
	
	/*
	 * The CalloutBadge is a callout icon (yellow or red) and
	 * text label. It will be placed on the end of one of the buttons in ButtonBar
	 * Example:
	 * 		// Set callout badge
            CalloutBadge summaryCb = new CalloutBadge(this, null);
            summaryCb.setText(num + " infected items");
             */
	public static class CalloutBadge extends RelativeLayout {
		private Context m_context = null;
		
		public CalloutBadge(Context context, AttributeSet attrs) {
			super(context, attrs);
			m_context = context;
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.new_callout_badge, this);
		}
	
		public void setText(int resourceId) {
            String s = m_context.getString(resourceId);
			setText(s);
		}
		
		public void setText(String text) {
			TextView l = (TextView)findViewById(R.id.cbadgeText);
			l.setText(text);
		}
		
		/**
		 * A value other than Yellow or Red leaves the current image unchanged. A null color throws
		 * NullPointerException from the switch.
		 */
		public void setColor(ButtonWithBadge.CalloutColor c) {
			switch(c) {
			case Yellow:
				 ((ImageView)findViewById(R.id.cbadgeImage)).setImageResource(R.drawable.callout_badge_yellow);
				break;	
			case Red:
				 ((ImageView)findViewById(R.id.cbadgeImage)).setImageResource(R.drawable.callout_badge);
				break;	
			}
		}		
	}
	
	/*
	 * The ButtonBar is a group of up to four, short equal sized, single-line w/short
	 * caption PfaButtons at bottom of the screen.
	 * It can also have a CalloutBadge widget to either the left or right end of a button.	
	 */

	public static class ButtonBar extends LinearLayout {
		private Context m_context = null;
	
		public ButtonBar(Context context, AttributeSet attrs) {
			super(context, attrs);
			m_context = context;
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.new_band_button_bar, this);
		}
	
		/**
		 * Button numbers run from 1 to 4, and any other value is ignored. Disabling also hides
		 * that button's callout badge by giving it empty text. Re-enabling does not bring the
		 * badge back.
		 */
		public void setEnabled(int buttonNum, boolean enabled) {
			int buttonId;
			switch(buttonNum) {
			case 1:
				buttonId = R.id.buttonBarButton1;
				break;
			case 2:
				buttonId = R.id.buttonBarButton2;
				break;
			case 3:
				buttonId = R.id.buttonBarButton3;
				break;
			case 4:
				buttonId = R.id.buttonBarButton4;
				break;
			default:
				return;
			}
			
			Button b = (Button) findViewById(buttonId);
			b.setEnabled(enabled);
			
			if (enabled) {
				b.setTextColor(Color.BLACK);	
			} else {
				// Turn off the callout badge
                setCalloutBadge(buttonNum, "" , ButtonWithBadge.CalloutColor.Yellow);
				b.setTextColor(Color.GRAY);	
			}
		}
	
		/*
		 * This sets up the i'th button by:
		 * - setting the caption
		 * - setting the onClickListener For the button
		 * To turn the button off, pass in zero and null, i.e.:
		 * 		setParameters(buttonNum, 0, null);
		 * To add a badge with info/color, call setCalloutBadge
		 */
		public Button setParameters(int buttonNum, int PfaButtonlabelResourceId,
                                    OnClickListener click) {
            // Resource id 0 means no label. It becomes an empty string, which the String overload
            // treats as a request to hide the button.
            String text;
            if (PfaButtonlabelResourceId == 0)
                text = "";
            else
                text =  m_context.getString(PfaButtonlabelResourceId);
			return setParameters(buttonNum, text, click);
		}
	
		/**
		 * Returns null for a number outside 1..4. Otherwise it returns the Button, even when the
		 * button has just been hidden.
		 */
		public Button setParameters(int buttonNum, String PfaButtonlabel,
				OnClickListener click) {
			Button b;
			View c;
			int buttonId;
			int containerId;
			
			switch(buttonNum) {
			case 1:
				buttonId = R.id.buttonBarButton1;
				containerId = R.id.buttonBarContainer1;
				break;
			case 2:
				buttonId = R.id.buttonBarButton2;
				containerId = R.id.buttonBarContainer2;
				break;
			case 3:
				buttonId = R.id.buttonBarButton3;
				containerId = R.id.buttonBarContainer3;
				break;
			case 4:
				buttonId = R.id.buttonBarButton4;
				containerId = R.id.buttonBarContainer4;
				break;
			default:
				return null;
			}
			
			b = (Button) findViewById(buttonId);
			c = findViewById(containerId);
			// An empty or null label hides the container and sets its weight to 0, so it takes no
			// share of the bar. Shown buttons get weight 1.0, so three shown buttons each get a
			// third of the width.
			if (PfaButtonlabel == null || PfaButtonlabel.equals("")) {
				// Turn the button off
				c.setVisibility(View.GONE);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) c.getLayoutParams();
				params.weight = 0;
				c.setLayoutParams(params);
			} else {
				b.setText(PfaButtonlabel);
				b.setOnClickListener(click);
				// The button is clickable only when a listener is given. A labelled button with a
				// null listener is shown but does not respond.
				b.setClickable(click != null);
				c.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) c.getLayoutParams();
                b.setTextAppearance(getContext(), R.style.Webroot4ButtonBar);
                params.weight = 1.0f;
                c.setLayoutParams(params);
			}
			return b;
		}
	
		/**
		 * Unlike the button-label overload, id 0 is not turned into empty text here. To hide the
		 * badge, pass "" to the String overload.
		 */
		public void setCalloutBadge(int buttonNum, int resourceId, ButtonWithBadge.CalloutColor c)
		{
            String s = m_context.getString(resourceId);
			setCalloutBadge(buttonNum, s, c);
		}
		/**
		 * Uses the same 1..4 numbering as the buttons. Empty text hides the badge. Null text
		 * throws at s.equals, so pass "" to clear the badge.
		 */
		public void setCalloutBadge(int buttonNum, String s, ButtonWithBadge.CalloutColor c)
		{
			CalloutBadge cb;
			int buttonId;
			
			switch(buttonNum) {
			case 1:
				buttonId = R.id.buttonBarCallout1;
				break;
			case 2:
				buttonId = R.id.buttonBarCallout2;
				break;
			case 3:
				buttonId = R.id.buttonBarCallout3;
				break;	
			case 4:
				buttonId = R.id.buttonBarCallout4;
				break;
			default:
				return;
			}
			cb = (CalloutBadge) findViewById(buttonId);
			cb.setText(s);
			cb.setColor(c);
			if (s.equals("")) {
				cb.setVisibility(View.GONE);
			} else {
				cb.setVisibility(View.VISIBLE);
			}
		}
	}	
	

	/*
	 * The ToggleBox contains a title and plain-text details and 
	 * a checkbox.  If the value changes, it calls onClickListener.
	 * It users sort of the same style bg as the header
	 */
	public static class ToggleBox extends LinearLayout {
		private Context m_context = null;
		
		public ToggleBox(Context context, AttributeSet attrs) {
			super(context, attrs);
			m_context = context;
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.new_band_toggle_box, this);
		}
	
		/**
		 * A null title or detail leaves the current text unchanged. The listener is always
		 * replaced, so passing null removes it.
		 */
		public void setParameters(String tboxTitle, String tboxDetails, OnClickListener click) 
		{
			if (tboxTitle != null)
			{
				TextView l = (TextView)findViewById(R.id.tbTitle);
				l.setText(tboxTitle);
			}
			if (tboxDetails != null)
			{
				TextView l = (TextView)findViewById(R.id.tbDetail);
				l.setText(tboxDetails);
			}
			findViewById(R.id.tbToggleButton).setOnClickListener(click);	// For the checkbox
		}
		/**
		 * Both ids must be real string resources. To keep the existing text, use the String
		 * overload with null instead.
		 */
		public void setParameters(int tboxTitleId, int tboxDetailsId, OnClickListener click) 
		{
            String tboxTitle = m_context.getString(tboxTitleId);
            String tboxDetails = m_context.getString(tboxDetailsId);
			setParameters(tboxTitle, tboxDetails, click);
		}
	}	
	

	/*
	 * The RemediationBox contains a title and plain-text details. 
	 * It also contains a large button, and a smaller "ignore" button.
	 * It requires two OnClickListeners for each button. "ignore" button is optional (if null passed in for its onClickListener).
	 * It users sort of the same style bg as the header
	 */
	public static class RemediationBox extends LinearLayout {
		private Context m_context = null;
		
		public RemediationBox(Context context, AttributeSet attrs) {
			super(context, attrs);
			m_context = context;
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.new_band_remediation_box, this);
		}
	
		/**
		 * The ignore button is hidden when its listener is null and shown otherwise. The icon and
		 * the action listener are always set.
		 */
		public void setParameters(int rboxIconResId, String rboxTitle, String rboxDetails,
				OnClickListener clickAction, OnClickListener clickIgnore) 
		{
			((ImageView)findViewById(R.id.rbStatusIcon)).setImageResource(rboxIconResId);
			((TextView)findViewById(R.id.rbTitle)).setText(rboxTitle);
			((TextView)findViewById(R.id.rbDetail)).setText(rboxDetails);
			findViewById(R.id.rbActionButton).setOnClickListener(clickAction);
			findViewById(R.id.rbIgnoreButton).setOnClickListener(clickIgnore);
			findViewById(R.id.rbIgnoreButton).setVisibility(clickIgnore == null ? View.GONE : View.VISIBLE);
		}
		
		public void setParameters(int tboxIconResId, int tboxTitleId, int tboxDetailsId,
                                  OnClickListener clickAction, OnClickListener clickIgnore) 
		{
            String tboxTitle = m_context.getString(tboxTitleId);
            String tboxDetails = m_context.getString(tboxDetailsId);
			setParameters(tboxIconResId, tboxTitle, tboxDetails, clickAction, clickIgnore);
		}
	}	
		
	/*
	 * The ThreatDetailsBox (aka ExpandableBox) contains a threat name label and plain-text details. 
	 * It users sort of the same style bg as the header
	 */
	public static class ThreatDetailsBox extends LinearLayout {
		
		public ThreatDetailsBox(Context context, AttributeSet attrs) {
			super(context, attrs);
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.new_expandable_box, this);
		}

		/**
		 * Each null string leaves that field's current text as it is. The listener goes on the
		 * whole container, so a tap anywhere on the box fires it.
		 */
		public void setParameters(
				String exAppNameStr,
				String exThreatNameStr, String exCategoryStr, String exDetailsStr, OnClickListener click) 
		{
			if (exAppNameStr != null)
			{
				((TextView) findViewById(R.id.exAppName)).setText(exAppNameStr);
			}
			if (exThreatNameStr != null)
			{
				((TextView) findViewById(R.id.exThreatName)).setText(exThreatNameStr);
			}
			if (exCategoryStr != null)
			{
				((TextView) findViewById(R.id.exCategory)).setText(exCategoryStr);
			}
			if (exDetailsStr != null)
			{
				((TextView) findViewById(R.id.exDetails)).setText(exDetailsStr);
			}
			
			findViewById(R.id.exContainer).setOnClickListener(click);
		}
	}	
		
	/*
	 * The ArrowBox contains a title and plain-text details. 
	 * It also contains an arrow button.
	 * It users sort of the same style bg as the header
	 */
	public static class ArrowBox extends LinearLayout {
		private Context m_context = null;
		
		public ArrowBox(Context context, AttributeSet attrs) {
			super(context, attrs);
			m_context = context;
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.new_band_arrow_box, this);
		}

		/**
		 * The same listener is attached to the arrow and to the container, so a tap on either one
		 * triggers the same action.
		 */
		public void setParameters(
				String abTitle, String abDetailsStr, OnClickListener click) 
		{
			if (abTitle != null)
			{
				TextView l = (TextView)findViewById(R.id.abTitle);
				l.setText(abTitle);
			}
			if (abDetailsStr != null)
			{
				TextView l = (TextView)findViewById(R.id.abDetail);
				l.setText(abDetailsStr);
			}
			findViewById(R.id.abArrow).setOnClickListener(click);
			findViewById(R.id.abContainer).setOnClickListener(click);
		}
		
		public void setParameters(
				int abTitleId, int abDetailsStrId, OnClickListener click) 
		{
            String abTitle = m_context.getString(abTitleId);
            String abDetailsStr = m_context.getString(abDetailsStrId);
			setParameters(abTitle, abDetailsStr, click);
		}
	}	
				
			
	/*
	 * The StatusBand contains a little icon, title and optional "buttonCaptionId".
	 * It also contains a large button.
	 * Example:
	 * All systems are a-ok.
	 * [Scan Now]
	 */
	public static class StatusBand extends LinearLayout {
		private Context m_context;
		
		public StatusBand(Context context, AttributeSet attrs) {
			super(context, attrs);
			m_context = context;
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.new_band_status, this);
		}
	
		/**
		 * A title id of 0 hides the title, null text hides the text, and a null listener hides the
		 * button. buttonCaptionId is read only when a listener is given. Only the button is made
		 * visible again on later calls, so a title or text hidden once stays GONE.
		 */
		public void setParameters(int statusIcon, int statusTitleId, String statusText, int buttonCaptionId,
				OnClickListener click) 
		{
			((ImageView)findViewById(R.id.sbStatusIcon)).setImageResource(statusIcon);
			
			if (statusTitleId != 0)
				((TextView)findViewById(R.id.sbStatusTitle)).setText(statusTitleId);
			else
				((TextView)findViewById(R.id.sbStatusTitle)).setVisibility(View.GONE);
			
			if (statusText != null)
				((TextView)findViewById(R.id.sbStatusText)).setText(statusText);
			else
				((TextView)findViewById(R.id.sbStatusText)).setVisibility(View.GONE);

			if (click != null)
			{
				Button b = (Button)findViewById(R.id.sbStatusButton);
				b.setVisibility(View.VISIBLE);
				b.setText(buttonCaptionId);
				b.setOnClickListener(click);	
			}	
			else
				((Button)findViewById(R.id.sbStatusButton)).setVisibility(View.GONE);
		}
		/**
		 * These convenience forms never show a button: they pass caption 0 with a null listener.
		 */
		public void setParameters(int statusIcon, int statusTitleId, int statusTextId) 
		{
            String  statusText = m_context.getString(statusTextId);
			setParameters(statusIcon, statusTitleId, statusText, 0, null);
		}
		public void setParameters(int statusIcon, int statusTitleId, String statusText) 
		{
			setParameters(statusIcon, statusTitleId, statusText, 0, null);
		}
		
		public void setParameters(int statusIcon, int statusTitleId, int statusTextId, int buttonCaptionId,
				OnClickListener click) 
		{
            String  statusText = m_context.getString(statusTextId);
			setParameters(statusIcon, statusTitleId, statusText, buttonCaptionId, click);
		}
	}	
			
		
	/*
	 * The BreadCrumbs bar contains one line of info text and a "Finish" button.
	 * Example:
	 *    Remediate all [x] threats.
	 *    [Finish]
	 */
	public static class BreadCrumbs extends LinearLayout {
		private Context m_context;
		
		public BreadCrumbs(Context context, AttributeSet attrs) {
			super(context, attrs);
			m_context = context;
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.new_band_bread_crumbs, this);
		}
	
		/**
		 * buttonIconId is drawn on the left of the button, and 0 means no icon. A null title
		 * leaves the existing title text.
		 */
		public void setParameters(String title, int buttonTextId, int buttonIconId,
                                  View.OnClickListener click) 
		{
			Button b = (Button)findViewById(R.id.bcFinishButton);
			b.setText(buttonTextId);
			b.setCompoundDrawablesWithIntrinsicBounds(buttonIconId, 0, 0, 0);
			b.setOnClickListener(click);	
			if (title != null)
			{
				TextView l = (Button)findViewById(R.id.bcTitle);
				l.setText(title);
			}
		}
		
		public void setParameters(int titleId, int buttonTextId, int buttonIconId,
                                  View.OnClickListener click) 
		{
            String title = m_context.getString(titleId);
			setParameters(title, buttonTextId, buttonIconId, click);
		}
	}	

	// This class provides the view for the threat lists - both
	// in Status and View Items screens, and tells the UI that it
	// can be clickable. The listener is attached elsewhere
	public static class ThreatItem extends TableLayout {
		
		/**
		 * Child views are looked up once in the constructor and reused by every setParameters
		 * call.
		 */
		private TableLayout m_layout;
		private ImageView m_image;
		private TextView m_topText;
		private TextView m_bottomText;
		private Button m_button;
		private ImageView m_overlay;
		
		/**
		 * Can only be built from code, not from XML. The inner layout starts non-clickable, so
		 * taps are left to the list that holds the row.
		 */
		public ThreatItem(Context context) {
			super(context);
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.threat_listview_item, this);
			m_layout = (TableLayout) findViewById(R.id.threatItemLayout);
			m_image = (ImageView) findViewById(R.id.threatRowImage);
			m_topText = (TextView) findViewById(R.id.threatTopLabel);
			m_bottomText = (TextView) findViewById(R.id.threatBottomLabel);
			m_button = (Button) findViewById(R.id.threatArrowButton);
			m_overlay = (ImageView) findViewById(R.id.threatRowImageOverlay);
			m_layout.setClickable(false);
		}
		
		public void setClickable(Boolean clickable){
			if(m_layout != null)
				m_layout.setClickable(clickable);
		}
		
		/**
		 * tag must be a MalwareFoundItem, because it is cast and its category is read
		 * unconditionally; null or any other type throws. The tag is also stored on the arrow
		 * button so a listener can get the item back.
		 */
		public void setParameters(Drawable icon, String topText, String bottomText, Object tag){
			
			m_button.setTag(tag);
			MalwareFoundItem item = (MalwareFoundItem) tag;
			DefinitionCategoryEnum category = item.getDefMetadata(getContext()).getCategory();
			// Set up the icon depending on what kind it is
			if(icon != null){
				m_image.setImageDrawable(icon);
				m_image.setVisibility(View.VISIBLE);
				m_overlay.setVisibility(View.VISIBLE);
				// PUA and PUAAdSDK get yellow markers and every other category gets red. The file
				// icons below use the same split.
				if(
						category == DefinitionCategoryEnum.PUA ||
						category == DefinitionCategoryEnum.PUAAdSDK
					)
					m_overlay.setImageResource(R.drawable.statusyellow_sm);
				else
					m_overlay.setImageResource(R.drawable.statusred_sm);
			}
			else{
				// With no icon, file items get a colored file image and any other item gets a
				// plain file image. The overlay's visibility is not changed on this path.
				if(tag instanceof MalwareFoundItemFile){
					if(
							category == DefinitionCategoryEnum.PUA ||
							category == DefinitionCategoryEnum.PUAAdSDK
						)
						m_image.setImageResource(R.drawable.statusyellow_file);
					else
						m_image.setImageResource(R.drawable.statusred_file);
				}
				else{
				   m_image.setImageResource(R.drawable.file);
				}
			}
			// Set the top and bottom text
			m_topText.setText(topText);
			// With no bottom text the row becomes single-line: the bottom label is hidden and the
			// top text is set to 14dip in the default typeface. A later call that supplies bottom
			// text does not undo these changes.
			if(bottomText != null)
				m_bottomText.setText(bottomText);
			else{
				m_bottomText.setVisibility(View.GONE);
				m_topText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				m_topText.setTypeface(Typeface.DEFAULT);
			}
		}
		
	}
	
}
