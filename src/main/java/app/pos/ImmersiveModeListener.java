/*
 * Listener that keeps a view in sticky immersive mode. Whenever the fullscreen flag drops out of
 * the system UI visibility, it applies the full set of hiding flags again.
 */
package app.pos;

import android.view.View;

public final class ImmersiveModeListener implements View.OnSystemUiVisibilityChangeListener
{
	public final View     view;

	public ImmersiveModeListener(View view)
	{
		super();
		this.view = view;
	}

	@Override
	public final void onSystemUiVisibilityChange(int visibility)
	{
		// Acts only when the fullscreen bit is clear, for example after the system bars have been
		// revealed. While the bit stays set, nothing is re-applied.
		if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					                           View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					                           View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN); // 5894
	}
}
