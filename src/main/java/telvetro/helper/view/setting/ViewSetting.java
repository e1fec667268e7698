/*
 * Static view helpers with no shared state. They build StateListDrawables, and they resize or add
 * margins to a view by casting its current LayoutParams to the parent layout's type. They also
 * toggle visibility and set help subtitle text. Each size and margin helper writes the params back
 * so the change takes effect.
 */
package telvetro.helper.view.setting;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewSetting {
	@SuppressWarnings("unused")
	private static final String TAG = "ViewSetting";
	/**
	 * Only the pressed state has a drawable, so in any other state nothing is drawn.
	 */
	public static StateListDrawable makeStateListDrawable(Drawable dwrPressed) {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, dwrPressed);
		return states;
	}
	/**
	 * StateListDrawable uses the first entry that matches, in the order added, so pressed wins
	 * over focused. The empty set matches every state and must come last, or it would shadow the
	 * others.
	 */
	public static StateListDrawable makeStateListDrawable(Drawable dwrPressed, Drawable dwrFocused, Drawable dwrNormal) {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, dwrPressed);
		states.addState(new int[] {android.R.attr.state_focused}, dwrFocused);
		states.addState(new int[] {}, dwrNormal);
		return states;
	}
	public static StateListDrawable makeStateListDrawable(Drawable dwrPressed, Drawable dwrNormal) {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, dwrPressed);
		states.addState(new int[] {}, dwrNormal);
		return states;
	}
	/**
	 * A width or height of 0 leaves that dimension unchanged, so this cannot set a size of 0.
	 * Negative constants such as MATCH_PARENT (-1) pass through. The cast only succeeds when the
	 * parent is a LinearLayout.
	 */
	public static void setViewSizeInLinearLayout(View v, int width, int height) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();
		if (width != 0)  params.width = width;
		if (height != 0) params.height = height;
		// Writing the params back is what triggers a new layout; changing the fields alone does
		// not.
		v.setLayoutParams(params);
	}
	public static void setViewSizeInFrameLayout(View v, int width, int height) {
		// Same 0-means-unchanged rule, and the cast needs a FrameLayout parent.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
		if (width != 0)  params.width = width;
		if (height != 0) params.height = height;
		v.setLayoutParams(params);
	}
	public static void setViewInLinearLayoutMargin(View view, int left, int top, int right, int bottom) {
		// Margins are in pixels, and the cast must match the parent's layout type, as in the other
		// margin helpers.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		params.setMargins(left, top, right, bottom);
		view.setLayoutParams(params);
	}
	public static void setViewInRelativeLayoutMargin(View view, int left, int top, int right, int bottom) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.setMargins(left, top, right, bottom);
		view.setLayoutParams(params);
	}
	public static void setViewInFrameLayoutMargin(View view, int left, int top, int right, int bottom) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		params.setMargins(left, top, right, bottom);
		view.setLayoutParams(params);
	}
	public static void controlHelpVisibility(View view, boolean visible) {
		// GONE removes the view from layout, not just from sight; these constants are inherited
		// from View.
		if (visible) view.setVisibility(LinearLayout.VISIBLE);
		else         view.setVisibility(LinearLayout.GONE);
	}
	public static void controlHelpSubTitleText(Context context, TextView textView, boolean postfix, int resId) {
		// True shows the string as it is; false prefixes "+ ", so "Help" becomes "+ Help".
		if (postfix) 
			textView.setText(context.getResources().getString(resId));
		else 
			textView.setText("+ " + context.getResources().getString(resId));
	}
}
