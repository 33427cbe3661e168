/*
 * Handles clicks on the plus page, chosen by the kind given at construction. Kind 0 opens the menu
 * page in FULL mode, and only while the plus page is still the current destination. Kind 1 starts
 * scanning through the host activity. Kind 2 first turns on the service-boot preference, then asks
 * the activity to connect. Any other kind throws NullPointerException.
 */
package unnamed;

import android.view.View;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;

import app.canbus.client.bluetooth.utils.extensions.ConnectKt;
import app.preference.AppPreferences;
import app.canbus.client.view.activities.main.MainActivityView;
import app.ui.plus.binding.ActionPlusPageToMenuPage;

import com.brinovio.canblu.R;
import com.brinovio.canblu.view.activities.main.MainActivity;
import com.brinovio.canblu.config.App;
import com.brinovio.canblu.view.pages.menu.PageMenuMode;
import com.brinovio.canblu.view.pages.plus.PlusPage;

// Click handler shared by the page's buttons; kind selects the action.
public final class PlusClickListener implements View.OnClickListener {
	public final int kind;
	public final Object page;

	@Override
	public final void onClick(final View view) {
		int kind = this.kind;
		if (kind != 0) {
			if (kind != 1) {
				if (kind != 2) {
					throw null;
				}
				AppPreferences appHelper = App.Companion.getAppHelper();
				// The preference is written only when it is off, so repeated clicks leave it
				// unchanged; a null helper skips the write, but the connect call below still runs.
				if (appHelper != null && !appHelper.getEnableServiceBoot()) {
					appHelper.setEnableServiceBoot(true);
				}
				PlusPage page = (PlusPage) this.page;
				MainActivityView activity = page.getMainActivity();
				// The activity is cast to MainActivity, so a different MainActivityView
				// implementation would throw ClassCastException here.
				if (activity != null) {
					// false starts the service's work (START) rather than ending it (DISBAND).
					ConnectKt.connect((MainActivity) activity, false);
				}
				return;
			}
			PlusPage page = (PlusPage) this.page;
			MainActivityView activity = page.getMainActivity();
			if (activity != null) {
				activity.startScanning();
			}
			return;
		}
		PlusPage page = (PlusPage) this.page;
		PageMenuMode pageMenuMode = PageMenuMode.FULL;
		// The FULL mode travels as the navigation argument of the menu page.
		ActionPlusPageToMenuPage action = new ActionPlusPageToMenuPage(pageMenuMode);
		NavController controller = NavHostFragment.findNavController(page);
		NavDestination destination = controller.getCurrentDestination();
		// Navigate only while the plus page is still the current destination
		if (destination != null && destination.getId() == R.id.plusPage) {
			controller.navigate(action);
		}
	}

	public PlusClickListener(final int kind, final Object page) {
		this.kind = kind;
		this.page = page;
	}
}
