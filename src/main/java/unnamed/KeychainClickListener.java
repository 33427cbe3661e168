package unnamed;

import android.view.View;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;

import app.canbus.client.view.activities.main.MainActivityView;

import com.brinovio.canblu.R;
import com.brinovio.canblu.bluetooth.data.KeychainType;
import com.brinovio.canblu.view.pages.fobs.KeychainPage;

// Click handler shared by the page's buttons; kind selects the action.
public final class KeychainClickListener implements View.OnClickListener {
	public final int kind;
	public final Object page;

	@Override
	public final void onClick(final View view) {
		int kind = this.kind;
		// Kinds: 0 navigates up, 1 starts scanning, and 2 opens the power page.
		// Other kinds throw NullPointerException.
		if (kind != 0) {
			if (kind != 1) {
				if (kind != 2) {
					throw null;
				}
				// Only KEYCHAIN-type keychains lead to the power page. Taps for other types are
				// ignored.
				if (((KeychainPage) this.page).getKeychain().getKeychainType() == KeychainType.KEYCHAIN) {
					KeychainPage page = (KeychainPage) this.page;
					// The destination is checked below so that a late or repeated tap is dropped.
					ActionOnlyNavDirections action = new ActionOnlyNavDirections(R.id.action_keychainPage_to_keychainPwrPage);
					NavController controller = NavHostFragment.findNavController(page);
					NavDestination destination = controller.getCurrentDestination();
					// Navigate only while the keychain page is still the current destination
					if (destination != null && destination.getId() == R.id.keychainPage) {
						controller.navigate(action);
					}
				}
				return;
			}
			KeychainPage page = (KeychainPage) this.page;
			MainActivityView activity = page.getMainActivity();
			if (activity != null) {
				activity.startScanning();
			}
			return;
		}
		NavHostFragment.findNavController((KeychainPage) this.page).navigateUp();
	}

	public KeychainClickListener(final int kind, final Object page) {
		this.kind = kind;
		this.page = page;
	}
}
