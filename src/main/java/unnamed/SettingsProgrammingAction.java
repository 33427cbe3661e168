/*
 * Runs one of two PIN actions from a settings page, chosen by kind, as a no-argument Kotlin
 * function. Each path first checks the CanbusState for readiness; when it is not ready, an
 * ErrorMessage saying the device is out of range is posted on the default EventBus. When ready,
 * kind 0 asks the main activity to remove the PIN code. Kind 1 shows a cancelable dialog whose
 * positive button receives both the page and the state. Both paths return Unit.INSTANCE.
 */
package unnamed;

import android.app.AlertDialog;

import app.bluetooth.messages.ErrorMessage;
import app.canbus.control.CanbusState;
import app.canbus.client.view.activities.main.MainActivityView;
import app.ui.settings.binding.ClearPinDialogListener;
import app.ui.settings.binding.DismissDialogListener;

import com.brinovio.canblu.R;
import com.brinovio.canblu.view.pages.settings.SettingsPage;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import org.greenrobot.eventbus.EventBus;

public final class SettingsProgrammingAction extends Lambda<Unit> implements Function0<Unit> {
	public final int kind;
	public final int buttonIcon;
	public final Object page;
	public final Object title;
	public final Object pinInMemory;
	public final Object state;
	public final Object subtitle;

	@Override
	public final Unit invoke() {
		int kind = this.kind;
		// Kind 0 removes the PIN code and kind 1 asks before PIN programming. Other kinds throw
		// NullPointerException.
		if (kind != 0) {
			if (kind != 1) {
				throw null;
			}
			// The state field is cast to CanbusState on each invoke, so a value of another type
			// fails at that point.
			if (((CanbusState) state).isReady()) {
				SettingsPage page = (SettingsPage) this.page;
				CanbusState state = (CanbusState) this.state;
				// Because setCancelable(true) is set, back or an outside tap closes the dialog
				// without either button's listener running.
				new AlertDialog.Builder(page.getContext(), R.style.CustomAlertDialog).setCancelable(true)
						.setMessage(R.string.page_settings_pin_programming_info)
						.setTitle(R.string.page_settings_keychain_programming_title)
						.setPositiveButton(R.string.page_settings_keychain_programming_button_text,
						new ClearPinDialogListener(page, state))
						.setNegativeButton(R.string.common_cancel, DismissDialogListener.INSTANCE)
						.show();
			} else {
				EventBus.getDefault().post(new ErrorMessage(R.string.error_device_not_in_range));
			}
			return Unit.INSTANCE;
		}
		if (((CanbusState) state).isReady()) {
			SettingsPage page = (SettingsPage) this.page;
			// When the page has no activity, nothing is removed and no error is posted.
			MainActivityView activity = page.getMainActivity();
			if (activity != null) {
				activity.removePincode();
			}
		} else {
			EventBus.getDefault().post(new ErrorMessage(R.string.error_device_not_in_range));
		}
		return Unit.INSTANCE;
	}

	public SettingsProgrammingAction(final int kind, final int buttonIcon, final Object page, final Object title,
	final Object pinInMemory, final Object state, final Object subtitle) {
		// Arity 0 matches Function0.
		super(0);
		this.kind = kind;
		this.buttonIcon = buttonIcon;
		this.page = page;
		this.title = title;
		this.pinInMemory = pinInMemory;
		this.state = state;
		this.subtitle = subtitle;
	}
}
