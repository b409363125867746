/*
 * Picks a title and caption from a code: 1 leaves both blank, any other value sets the title to
 * the preview string.
 */
package app.core;

import com.Q_Link.smartpos.R;

public final class PreviewLabels {
	public String title;
	public String caption;

	public PreviewLabels(int resId) {
		switch (resId) {
		case 1:
			title = "";
			caption = "";
			break;
		default:
			title = AppHelper.getString(R.string.preview);
			caption = "";
			break;
		}
	}
}
