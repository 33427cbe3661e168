package unnamed;

import android.view.View;

import androidx.navigation.fragment.NavHostFragment;

import app.canbus.client.view.activities.main.MainActivityView;

import com.brinovio.canblu.view.pages.language.LanguagePage;

// Click handler shared by the page's buttons; kind selects the action.
public final class LanguageClickListener implements View.OnClickListener {
	public final int kind;
	public final Object page;

	@Override
	public final void onClick(final View view) {
		int kind = this.kind;
		// Kind 1 starts scanning if the page still holds its activity. Kind 0 navigates up.
		// Other kinds throw NullPointerException.
		if (kind != 0) {
			if (kind != 1) {
				throw null;
			}
			LanguagePage page = (LanguagePage) this.page;
			MainActivityView activity = page.getMainActivity();
			if (activity != null) {
				activity.startScanning();
			}
			return;
		}
		NavHostFragment.findNavController((LanguagePage) this.page).navigateUp();
	}

	/**
	 * page must be a LanguagePage. It is cast only on click, so a wrong type fails then.
	 */
	public LanguageClickListener(final int kind, final Object page) {
		this.kind = kind;
		this.page = page;
	}
}
