/*
 * Base status screen. It inflates the layout from getLayoutId and looks up a status image, a
 * heading, six status lines, four buttons and one checkbox, then makes only as many of each
 * visible as the count hooks return. Subclasses change the layout and the counts by overriding the
 * four protected hooks; with the defaults, five lines are visible and no buttons or checkboxes.
 * expandListener toggles this screen's exDetailsBox section when attached to a view.
 */
package com.obdator.security;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdator.security.full.R;

public class StatusActivity extends BaseActivity {
    protected ImageView statusImage;
    protected TextView statusText;
    /**
     * The array sizes cap what can be shown: a count hook returning more than the array length
     * just leaves every entry visible.
     */
    protected TextView[] statusLines = new TextView[6];
    protected Button[] buttons = new Button[4];
    protected CheckBox[] checkboxes = new CheckBox[1];
    /**
     * Created at construction, before onCreate; it looks views up only when clicked, so it works
     * once the layout has been set.
     */
    public View.OnClickListener expandListener=new ExpandToggleListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.bggradient_gray));       

        // A subclass layout must contain every id looked up below, otherwise findViewById returns
        // null and the setVisibility calls fail.
        setContentView(getLayoutId());

        statusImage = (ImageView) findViewById(R.id.StatusImage);
				// A progress image shows until a subclass sets a real status.
				statusImage.setImageResource(R.drawable.statusprogress);

        statusText = (TextView) findViewById(R.id.StatusText);

        statusLines[0] = (TextView) findViewById(R.id.StatusLine1Text);
        statusLines[1] = (TextView) findViewById(R.id.StatusLine2Text);
        statusLines[2] = (TextView) findViewById(R.id.StatusLine3Text);
        statusLines[3] = (TextView) findViewById(R.id.StatusLine4Text);
        statusLines[4] = (TextView) findViewById(R.id.StatusLine5Text);
        statusLines[5] = (TextView) findViewById(R.id.StatusLine6Text);

        buttons[0] = (Button) findViewById(R.id.Button1);
        buttons[1] = (Button) findViewById(R.id.Button2);
        buttons[2] = (Button) findViewById(R.id.Button3);
        buttons[3] = (Button) findViewById(R.id.Button4);

        checkboxes[0] = (CheckBox) findViewById(R.id.Checkbox1);

        for (int i = 0; i < statusLines.length; i++) {
            if (i < getStatusLineCount()) {
                statusLines[i].setVisibility(View.VISIBLE);
            } else {
                statusLines[i].setVisibility(View.GONE);
            }
        }

        for (int i = 0; i < buttons.length; i++) {
            if (i < getButtonCount()) {
                buttons[i].setVisibility(View.VISIBLE);
            } else {
                buttons[i].setVisibility(View.GONE);
            }
        }

        for (int i = 0; i < checkboxes.length; i++) {
            if (i < getCheckboxCount()) {
            	checkboxes[i].setVisibility(View.VISIBLE);
            } else {
            	checkboxes[i].setVisibility(View.GONE);
            }
        }

    }

    protected int getStatusLineCount() {
        return 5;
    }
    
    protected int getButtonCount() {
        return 0;
    }

    protected int getCheckboxCount() {
        return 0;
    }

    protected int getLayoutId() {
        return R.layout.shared;
    }
}
