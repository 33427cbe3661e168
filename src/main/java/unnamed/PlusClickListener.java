package unnamed;

import android.view.View;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import app.bluetooth.manager.BleServiceDelegate;
import app.preference.AppPreferences;
import app.canbus.client.view.activities.main.MainActivityView;
import app.ui.plus.binding.ActionPlusPageToMenuPage;

import com.brinovio.canblu.R;
import com.brinovio.canblu.config.App;
import com.brinovio.canblu.view.pages.menu.PageMenuMode;
import com.brinovio.canblu.view.pages.plus.PlusPage;

import n.p.n_2;

// Click handler shared by the page's buttons; kind selects the action.
public final class PlusClickListener implements View.OnClickListener {
	public final int kind;
	public final Object page;

	@Override
	public final void onClick(final View view) {
		int kind = this.kind;
		// Kinds: 0 opens the menu in FULL mode, 1 starts scanning, and 2 enables service boot and
		// refreshes. Other kinds throw NullPointerException.
		if (kind != 0) {
			if (kind != 1) {
				if (kind != 2) {
					throw null;
				}
				AppPreferences appHelper = App.appHelper;
				// The flag is written only when it is off, so repeated taps do not rewrite it.
				// Without preferences, nothing is stored.
				if (appHelper != null && !appHelper.getEnableServiceBoot()) {
					AppPreferences appHelper2 = App.appHelper;
					if (appHelper2 != null) {
						appHelper2.setEnableServiceBoot(true);
					}
				}
				PlusPage page = (PlusPage) this.page;
				MainActivityView activity = page.activity;
				if (activity != null) {
					// Mask 1 makes the Kotlin default stub ignore the passed false and use that
					// parameter's declared default.
					BleServiceDelegate.ByteListCodec.refresh$default(activity, false, 1, null);
				}
				return;
			}
			PlusPage page = (PlusPage) this.page;
			MainActivityView activity = page.activity;
			if (activity != null) {
				activity.startScanning();
			}
			return;
		}
		PlusPage page = (PlusPage) this.page;
		PageMenuMode pageMenuMode = PageMenuMode.FULL;
		ActionPlusPageToMenuPage action = new ActionPlusPageToMenuPage(pageMenuMode);
		// A repeated tap can arrive after the destination has already changed. The id check below
		// then skips the action.
		NavController controller = NavHostFragment.findNavController(page);
		n_2 destination = controller.c();
		// Navigate only while the plus page is still the current destination
		if (destination != null && destination.h == R.id.plusPage) {
			NavController controller2 = NavHostFragment.findNavController(page);
			controller2.e(action);
		}
	}

	public PlusClickListener(final int kind, final Object page) {
		this.kind = kind;
		this.page = page;
	}
}
