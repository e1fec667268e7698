/*
 * LinearLayout that reports each size change to at most one listener and logs the call.
 */
package telvetro.helper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

public class SizeGetLinearLayout extends LinearLayout{
	private final String TAG = getClass().getSimpleName();
	private OnSizeChangeListener mOnSizeChangeListener;
	public SizeGetLinearLayout(Context context) {
		super(context);
	}
	public SizeGetLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SizeGetLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	/**
	 * The framework calls this after layout whenever the dimensions change; on the first layout
	 * oldw and oldh are 0.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.i(TAG, "onSizeChanged()");
		if (mOnSizeChangeListener != null)
			mOnSizeChangeListener.onSizeChangeListener(w, h, oldw, oldh);
	}
	/**
	 * Only one listener is kept: a later call replaces it, and null stops the reports.
	 */
	public void setOnSizeChangeListener(OnSizeChangeListener listener) {
		mOnSizeChangeListener = listener;
	}
	public interface OnSizeChangeListener {
		public void onSizeChangeListener(int w, int h, int oldw, int oldh);
	}
}
