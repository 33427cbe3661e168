package unnamed;

import android.view.View;

import androidx.navigation.fragment.NavHostFragment;

import app.canbus.client.view.activities.main.MainActivityView;

import com.brinovio.canblu.view.pages.settings.SettingsPage;

// Click handler shared by the page's buttons; kind selects the action.
public final class SettingsClickListener implements View.OnClickListener {
	public final int kind;
	public final Object page;

	@Override
	public final void onClick(final View view) {
		int kind = this.kind;
		// Kind 0 starts scanning and kind 1 navigates up. Other kinds throw
		// NullPointerException.
		if (kind != 0) {
			if (kind != 1) {
				throw null;
			}
			NavHostFragment.findNavController((SettingsPage) page).navigateUp();
			return;
		}
		SettingsPage settingsPage = (SettingsPage) page;
		MainActivityView activity = settingsPage.getMainActivity();
		if (activity != null) {
			activity.startScanning();
		}
	}

	/**
	 * page must be a SettingsPage. It is cast only on click, so a wrong type fails then.
	 */
	public SettingsClickListener(final int kind, final Object page) {
		this.kind = kind;
		this.page = page;
	}
}
