/*
 * Shows a caption above a plus button, the value and a minus button, stacked vertically. Clicks go
 * through step, which checks the range held in start and end, stores the value through setCurrent
 * and then notifies the listener with the old and new values. setCurrent only stores and renders,
 * using the formatter if one is set, so the listener hears about button steps alone.
 */
package com.syrotia.android.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * A caption over a plus button, the value and a minus button. The buttons step the value by one
 * within the range and report each step; setCurrent changes it silently.
 */
public class NumberPicker extends LinearLayout {

	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	public interface Formatter {
		String toString(int value);
	}

	/**
	 * Pads to at least two digits with US digits, so 5 shows as "05" and 123 as "123".
	 */
	public static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
		public String toString(int value) {
			return String.format(Locale.US, "%02d", value);
		}
	};

	private final TextView caption;

	private final TextView valueText;

	/**
	 * start, end and current all begin at 0, so until setRange widens the range each button click
	 * is rejected: step(1) gives 1, which is above end.
	 */
	private int start;

	private int end;

	private int current;

	private Formatter formatter;

	private OnChangedListener listener;

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		caption = new TextView(context);
		valueText = new TextView(context);
		valueText.setGravity(Gravity.CENTER);
		Button plus = new Button(context);
		plus.setText("+");
		plus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				step(1);
			}
		});
		Button minus = new Button(context);
		minus.setText("-");
		minus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				step(-1);
			}
		});
		addView(caption);
		addView(plus);
		addView(valueText);
		addView(minus);
	}

	private void step(int by) {
		int newVal = current + by;
		if (newVal < start || newVal > end) {
			return;
		}
		int oldVal = current;
		setCurrent(newVal);
		if (listener != null) {
			listener.onChanged(this, oldVal, newVal);
		}
	}

	public void setRange(int start, int end) {
		this.start = start;
		this.end = end;
		// Pulls current into the new range: with current 12, setRange(0, 9) gives min(9, 12) = 9,
		// then max(0, 9) = 9.
		setCurrent(Math.max(start, Math.min(end, current)));
	}

	public void setCurrent(int current) {
		this.current = current;
		valueText.setText(formatter == null ? String.valueOf(current) : formatter.toString(current));
	}

	public void setText(String text) {
		caption.setText(text);
	}

	public void setTextSize(float size) {
		caption.setTextSize(size);
		valueText.setTextSize(size);
	}

	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
		setCurrent(current);
	}

	public void setOnChangeListener(OnChangedListener listener) {
		this.listener = listener;
	}

}
