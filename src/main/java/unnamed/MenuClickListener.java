package unnamed;

import android.view.View;

import androidx.navigation.fragment.NavHostFragment;

import app.canbus.client.view.activities.main.MainActivityView;

import com.brinovio.canblu.view.pages.menu.MenuPage;

// Click handler shared by the page's buttons; kind selects the action.
public final class MenuClickListener implements View.OnClickListener {
	public final int kind;
	public final Object page;

	@Override
	public final void onClick(final View view) {
		int kind = this.kind;
		// Unlike most pages, kind 0 starts scanning here and kind 1 navigates up.
		// Other kinds throw NullPointerException.
		if (kind != 0) {
			if (kind != 1) {
				throw null;
			}
			NavHostFragment.findNavController((MenuPage) this.page).navigateUp();
			return;
		}
		MenuPage page = (MenuPage) this.page;
		MainActivityView activity = page.getMainActivity();
		if (activity != null) {
			activity.startScanning();
		}
	}

	/**
	 * page must be a MenuPage. It is cast only on click, so a wrong type fails then.
	 */
	public MenuClickListener(final int kind, final Object page) {
		this.kind = kind;
		this.page = page;
	}
}
