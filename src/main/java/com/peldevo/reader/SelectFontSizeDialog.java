/*
 * A settings dialog for a reader screen that changes theme color, font, line spacing, text size
 * and window brightness. onAttach takes the host activity as the listener, and onCreateView opens
 * the "viewerPreferences" store, fills the widgets from saved values and wires their listeners.
 * Color, font and spacing changes are saved first, then sent to onThemeSelected as one string
 * joining color, font and spacing. Size buttons move an index that stays inside the text_sizes
 * array and report it through onFontSizeSelected without saving it. Brightness is applied to the
 * activity window while the seek bar moves and is saved only in onDismiss.
 */
package com.peldevo.reader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectFontSizeDialog extends DialogFragment {

	/**
	 * Static, so every instance shares it; it is assigned in onCreateView, so onDismiss and the
	 * helpers that read preferences depend on that method having run first.
	 */
	private static SharedPreferences viewerPreferences;
	public static final String THEME_COLOR_PREF = "theme_color_pref";
	public static final String THEME_FONT_PREF = "theme_font_pref";
	public static final String THEME_LINESPACING_PREF = "theme_linespacing_pref";
	public static final String BRIGHTNESS_PREF = "brightness";
	public static final String FONT_BUTTON_LABEL_TEXT = " Aa ";
	public static final int FONT_BUTTON_MIN_WIDTH = 63;
	public static final int FONT_BUTTON_MIN_HEIGHT = 63;
	/**
	 * Both colors are packed ARGB ints handed straight to setTextColor.
	 */
	public static final int FONT_BUTTON_SELECTED_COLOR = -1;
	public static final int FONT_BUTTON_DEFAULT_COLOR = -7829368;
	private static SharedPreferences.Editor viewerPreferencesEditor;

	private Context context;
	private LinearLayout themeBlack;
	private LinearLayout themeWhite;
	private LinearLayout themeSepia;
	private SeekBar seekBar;
	private HorizontalScrollView buttonScroller;
	private LinearLayout fontButtons;
	private TextView font_size_current_label;
	private TextView linespacing_current_label;
	private ImageButton decreaseLinespacing;
	private ImageButton increaseLinespacing;
	private Button increaseFont;
	private Button decreaseFont;
	/**
	 * Stays false until the first onItemSelected call, which is the one caused by the setSelection
	 * call in onCreateView rather than by the user.
	 */
	private boolean userSpinnerInteraction;
	/**
	 * Index into the text_sizes array for the size shown now; it is loaded in onCreateView and
	 * moved only by getNextSizeIndex and getPreviousSizeIndex.
	 */
	private int initialSizeIndex;
	/**
	 * Last seek bar value above the cutoff of 20; it is loaded in onCreateView and written to
	 * BRIGHTNESS_PREF when the dialog closes.
	 */
	private int screen_brightness;

	private OnSelectFontSizeListener mCallback;

    // Container Activity must implement this interface
    public interface OnSelectFontSizeListener {
    	/**
    	 * Receives an index into text_sizes, already limited to 0 through length minus one.
    	 */
    	public void onFontSizeSelected(int index);
        /**
         * Receives color, font and spacing joined with no separator, e.g. "SEPIA" + "DEFAULT" +
         * "150" gives "SEPIADEFAULT150".
         */
        public void onThemeSelected(String theme);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for onCreateView, which uses it to open preferences, read system settings and
        // convert dp to pixels.
        context = activity;

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnSelectFontSizeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSelectFontSizeListener");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    	// Stores the last brightness above 20 before the dialog goes away; commit writes it
    	// synchronously.
    	viewerPreferencesEditor.putInt(BRIGHTNESS_PREF, screen_brightness);
    	viewerPreferencesEditor.commit();
    	super.onDismiss(dialog);
    }
	
	private void resetFontButtons() {
		int childIndex = fontButtons.getChildCount();
		for (int i = 0; i < childIndex; i++) {
			((TextView)fontButtons.getChildAt(i)).setTextColor(FONT_BUTTON_DEFAULT_COLOR);
		}
	}
	
	private void setFontButton(int index) {
		((TextView)fontButtons.getChildAt(index)).setTextColor(FONT_BUTTON_SELECTED_COLOR);
	}
	
	/**
	 * Each entry of text_sizes must parse as a double, or Double.parseDouble throws
	 * NumberFormatException.
	 */
	private ArrayList<Double> parseFontSizeArray(){
		String[] sizeList = getResources().getStringArray(R.array.text_sizes);
		ArrayList<Double> sizes = new ArrayList<Double>();
		for (String size : sizeList){
			sizes.add(Double.parseDouble(size));
		}
		return sizes;
	}
	
	/**
	 * Missing entries fall back to WHITE, DEFAULT and 100, the same defaults the rest of the
	 * dialog uses.
	 */
	private Map<String, String> getCurrentThemePrefs() {
		String theme_color = viewerPreferences.getString(THEME_COLOR_PREF, "WHITE");
		String theme_font = viewerPreferences.getString(THEME_FONT_PREF, "DEFAULT");
		String theme_linespacing = viewerPreferences.getString(THEME_LINESPACING_PREF, "100");
		Map<String, String> prefs = new HashMap<String, String>();
		prefs.put("color", theme_color);
		prefs.put("font", theme_font);
		prefs.put("linespacing", theme_linespacing);
		return prefs;
	}
	
	// change brightness
	private void screenBrightness(double newBrightnessValue) {
		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
		// The cast applies to the value before the division, so this is float division: a seek
		// value of 255 gives 1.0 and 128 gives about 0.502.
		lp.screenBrightness = (float)newBrightnessValue/255;
		getActivity().getWindow().setAttributes(lp);
	}
	
	/**
	 * Increments the stored index, then steps back if it reaches the array length, so it stops at
	 * the last entry: with 7 sizes, index 6 goes to 7 and back to 6.
	 */
	private int getNextSizeIndex() {
		String[] sizeList = getResources().getStringArray(R.array.text_sizes);
		initialSizeIndex = initialSizeIndex + 1;
		if (initialSizeIndex == sizeList.length){
			initialSizeIndex = initialSizeIndex - 1;
		}
		return initialSizeIndex;
	}
	
	/**
	 * Decrements the stored index and undoes the step if it goes below zero, so it stops at 0.
	 */
	private int getPreviousSizeIndex() {
		initialSizeIndex = initialSizeIndex - 1;
		if (initialSizeIndex < 0){
			initialSizeIndex = initialSizeIndex + 1;
		}
		return initialSizeIndex;
	}
	
	private String getNextLineSpacing(){
		String currentLineSpacing = viewerPreferences.getString(THEME_LINESPACING_PREF, "100");
		// Steps up by 50 and stops at 200: 100 gives 150, 150 gives 200 and 200 stays 200.
		return Integer.parseInt(currentLineSpacing) >= 200 ? "200" :Integer.toString(Integer.parseInt(currentLineSpacing) + 50);
	}
	
	private String getPreviousLineSpacing(){
		String currentLineSpacing = viewerPreferences.getString(THEME_LINESPACING_PREF, "100");
		// Steps down by 50 and stops at 100: 200 gives 150, 150 gives 100 and 100 stays 100.
		return Integer.parseInt(currentLineSpacing) <= 100 ? "100" : Integer.toString(Integer.parseInt(currentLineSpacing) - 50);
	}
	
	/**
	 * Gives a size as a rounded percentage of a reference entry at index (count - 1) / 2 + 1: with
	 * 7 sizes that is index 4, and if that entry is 16 while the chosen one is 12 the label reads
	 * "75%".
	 */
	private String sizeIndexToPercent(int sizeIndex){
		ArrayList<Double> sizeList = parseFontSizeArray();
		final double centralSize = sizeList.get((sizeList.size() -1)/2 + 1);
		final double newSize = sizeList.get(sizeIndex);
		double percent = (newSize/centralSize)*100; 
		return String.valueOf(Math.round(percent) + "%");
	}

	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lollipop and later get the Material light dialog theme, and older versions get Holo
        // light.
        int theme= (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				? android.R.style.Theme_Material_Light_Dialog_NoActionBar
				: android.R.style.Theme_Holo_Light_Dialog_NoActionBar;
        setStyle(DialogFragment.STYLE_NO_TITLE, theme);

	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// set position
		this.setRetainInstance(true);
		// Pins the dialog to the top right corner and stretches it to full width.
		this.getDialog().getWindow().setGravity(Gravity.TOP | Gravity.RIGHT);
		WindowManager.LayoutParams p = this.getDialog().getWindow().getAttributes();
	    p.width = WindowManager.LayoutParams.MATCH_PARENT;
	    p.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
	    // Converts 35 dp to pixels for the current screen, e.g. 70 px at a density of 2, and uses
	    // it as the distance from the top.
	    int widthForCurrentDpi = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35f,
	    		context.getResources().getDisplayMetrics());
		p.y = widthForCurrentDpi;    // y position
	    
	    this.getDialog().getWindow().setAttributes(p);
	    
		View view = inflater.inflate(R.layout.fragment_selectfontsize, container, false);
		userSpinnerInteraction = false;
		
		// Overwrites the static preference and editor fields, so each new instance rebinds them
		// for every other instance.
		viewerPreferences = context.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
		viewerPreferencesEditor = viewerPreferences.edit();
		// initialize dialog
        getDialog().setCanceledOnTouchOutside(true);
        
    	// Get reference to widgets
    	themeWhite = (LinearLayout) view.findViewById(R.id.theme_white);
    	themeBlack = (LinearLayout) view.findViewById(R.id.theme_black);
    	themeSepia = (LinearLayout) view.findViewById(R.id.theme_sepia);
    	seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
    	seekBar.setMax(255);
    	font_size_current_label = (TextView) view.findViewById(R.id.font_size_current);
    	increaseFont = (Button) view.findViewById(R.id.font_size_increase);
    	decreaseFont = (Button) view.findViewById(R.id.font_size_decrease);
    	increaseLinespacing = (ImageButton) view.findViewById(R.id.linespacing_increase);
    	decreaseLinespacing = (ImageButton) view.findViewById(R.id.linespacing_decrease);
    	linespacing_current_label = (TextView) view.findViewById(R.id.line_spacing_current);
    	// Shows the stored spacing as a percentage, e.g. "150%".
    	String savedLineSpacing = viewerPreferences.getString(THEME_LINESPACING_PREF, "100");
    	linespacing_current_label.setText(savedLineSpacing + "%");    	
    	
    	Spinner spinner = (Spinner) view.findViewById(R.id.fonts_spinner);
    	
    	// font adapter
    	final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.fonts_array,
    			R.layout.custom_spinner_item);
    	adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
    	spinner.setAdapter(adapter);
    	// set current font in spinner
    	String currentFont = viewerPreferences.getString(THEME_FONT_PREF, "DEFAULT").toLowerCase();
    	if ("default".equals(currentFont)){
    		currentFont = getString(R.string.original_fonts);
    	}
    	// upper case first letter
    	currentFont = Character.toUpperCase(currentFont.charAt(0)) + currentFont.substring(1);
    	// The adapter is searched for the label text, so the saved name must match an entry of
    	// fonts_array after this change of case.
    	int spinnerPosition = adapter.getPosition(currentFont);
    	spinner.setSelection(spinnerPosition);
    	
    	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    	    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
    	    	// ignore the selection made during initialization
				if (userSpinnerInteraction == true){
    	    		String fontName = getResources().getStringArray(R.array.fonts_array)[position];
    	    		// the first spinner entry maps to "DEFAULT"
    	    		if (position == 0){
    	    			// Position 0 is always saved as DEFAULT, whatever its label is.
    	    			fontName = "DEFAULT";
    	    		}
    	    		viewerPreferencesEditor.putString(THEME_FONT_PREF, fontName.toUpperCase());
    	    		viewerPreferencesEditor.commit();
    	    		Map<String, String> prefs = getCurrentThemePrefs();
    	    		// The font preference was committed just above, but the new name is used here
    	    		// directly, and color and spacing are read back from preferences.
    	    		String newTheme = prefs.get("color") + fontName.toUpperCase() + prefs.get("linespacing");
    	    		mCallback.onThemeSelected(newTheme);
    	    	}
    	    	userSpinnerInteraction = true;
    	    }

    	    public void onNothingSelected(AdapterView<?> parent) {
    	    }           
    	}); 

    	// handle black theme selection
    	themeBlack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String selectedTheme = "BLACK";
				viewerPreferencesEditor.putString(THEME_COLOR_PREF, selectedTheme);
				viewerPreferencesEditor.commit();
				Map<String, String> prefs = getCurrentThemePrefs();
				// Only the color changes; font and spacing come from preferences, e.g. "BLACK" +
				// "DEFAULT" + "100".
				String newTheme = selectedTheme + prefs.get("font") + prefs.get("linespacing");
				mCallback.onThemeSelected(newTheme);
			}
		});
    	
    	// handle white theme selection
    	themeWhite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String selectedTheme = "WHITE";
				viewerPreferencesEditor.putString(THEME_COLOR_PREF, selectedTheme);
				viewerPreferencesEditor.commit();
				Map<String, String> prefs = getCurrentThemePrefs();
				String newTheme = selectedTheme + prefs.get("font") + prefs.get("linespacing");
				mCallback.onThemeSelected(newTheme);
			}
		});
    	
    	// handle sepia theme selection
    	themeSepia.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String selectedTheme = "SEPIA";
				viewerPreferencesEditor.putString(THEME_COLOR_PREF, selectedTheme);
				viewerPreferencesEditor.commit();
				Map<String, String> prefs = getCurrentThemePrefs();
				String newTheme = selectedTheme + prefs.get("font") + prefs.get("linespacing");
				mCallback.onThemeSelected(newTheme);
			}
		});
    	
		// text size increase selection
    	increaseFont.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// The index is already limited to the array, so repeated presses at the largest
    			// size keep reporting the same index.
    			int nextSizeIndex = getNextSizeIndex();
    			font_size_current_label.setText(sizeIndexToPercent(nextSizeIndex));
    			mCallback.onFontSizeSelected(nextSizeIndex);
    		}
    	});
    	 
    	// text size decrease selection
    	decreaseFont.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			int previousSizeIndex = getPreviousSizeIndex();
    			font_size_current_label.setText(sizeIndexToPercent(previousSizeIndex));
    			mCallback.onFontSizeSelected(previousSizeIndex);
    		}
    	});
    	
    	// line spacing increase selection
    	increaseLinespacing.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// The new spacing is committed before the theme prefs are read, and newTheme takes
    			// the spacing value directly rather than from the map.
    			String nextLineSpacing = getNextLineSpacing();
    			viewerPreferencesEditor.putString(THEME_LINESPACING_PREF, nextLineSpacing);
    			viewerPreferencesEditor.commit();
    			Map<String, String> prefs = getCurrentThemePrefs();
				String newTheme = prefs.get("color") + prefs.get("font") + nextLineSpacing;
    			linespacing_current_label.setText(nextLineSpacing + "%");
    			mCallback.onThemeSelected(newTheme);
    		}
    	});
    	
    	// line spacing decrease selection
    	decreaseLinespacing.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			String previousLineSpacing = getPreviousLineSpacing();
    			viewerPreferencesEditor.putString(THEME_LINESPACING_PREF, previousLineSpacing);
    			viewerPreferencesEditor.commit();
    			Map<String, String> prefs = getCurrentThemePrefs();
				String newTheme = prefs.get("color") + prefs.get("font") + previousLineSpacing;
    			linespacing_current_label.setText(previousLineSpacing + "%");
    			mCallback.onThemeSelected(newTheme);
    		}
    	});
    	   
    	// seek bar setting
    	float curBrightnessValue = 0;
    	try {
    		// Reads the system brightness (0 to 255), which is used only when no saved value
    		// exists; if the setting is missing it stays 0.
    		curBrightnessValue = android.provider.Settings.System.getInt(context.getContentResolver(), 
    				"screen_brightness");
    	} catch (Settings.SettingNotFoundException e) {
    		e.printStackTrace();
    	}
    	
    	screen_brightness = viewerPreferences.getInt(BRIGHTNESS_PREF, (int) curBrightnessValue);
    	// The seek bar range was set to 255 above, matching the /255 in screenBrightness.
    	seekBar.setProgress( screen_brightness );

    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    		@Override
    		public void onStopTrackingTouch(SeekBar seekBar) {			
    		}

    		public void onStartTrackingTouch(SeekBar seekBar) {			
    		}

    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    			// At or below 20 the window gets 20/255, about 0.078, and screen_brightness keeps
    			// its previous value, so the saved brightness never drops to 20 or below by
    			// dragging.
    			if( progress <= 20 )
    				screenBrightness( 20 );
    			else {
    				screenBrightness( progress );
    				screen_brightness = progress;
    			}
    		}
    	});
    	
    	// set initial font-size index
    	initialSizeIndex = context.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE).getInt(
    			"fontSize", getResources().getInteger(R.integer.defaul_font_size_index));
    	font_size_current_label.setText(sizeIndexToPercent(initialSizeIndex));
    	
		return view;
	}
}
