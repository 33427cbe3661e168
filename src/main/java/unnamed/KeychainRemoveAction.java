/*
 * Runs one of two dialogs on a keychain page as a no-argument Kotlin function, selected by kind.
 * Kind 0 asks for confirmation before removing the keychain, but only when the page reports the
 * device ready; otherwise it posts an error on the default EventBus. Kind 1 opens a rename dialog
 * whose text field accepts at most 8 characters. Both paths return Unit.INSTANCE.
 */
package unnamed;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.bluetooth.messages.ErrorMessage;
import app.keychain.page.BiometricEnrollListener;
import app.keychain.page.DismissKeychainListener;
import app.keychain.page.IgnoreKeychainListener;
import app.keychain.page.KeychainNameDialogListener;

import com.brinovio.canblu.R;
import com.brinovio.canblu.bluetooth.data.Keychain;
import com.brinovio.canblu.bluetooth.data.KeychainType;
import com.brinovio.canblu.view.pages.fobs.KeychainPage;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import org.greenrobot.eventbus.EventBus;

public final class KeychainRemoveAction extends Lambda implements Function0 {
	public final int kind;
	public final Object page;

	@Override
	public final Object invoke() {
		int kind = this.kind;
		if (kind != 0) {
			if (kind != 1) {
				// Any kind other than 0 or 1 throws NullPointerException.
				throw null;
			}
			KeychainPage page = (KeychainPage) this.page;
			Context context = page.getContext();
			// The same EditText is both the dialog's view and the argument of the positive-button
			// listener.
			EditText editText = new EditText(context);
			// Keychain names are limited to 8 characters
			editText.setFilters(new InputFilter.LengthFilter[]{new InputFilter.LengthFilter(8)});
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialog);
			builder.setMessage(R.string.page_keychain_name_change_dialog_message);
			builder.setPositiveButton(R.string.page_keychain_name_change_positiive_button, new KeychainNameDialogListener(page, editText));
			builder.setNegativeButton(R.string.common_cancel, DismissKeychainListener.INSTANCE);
			builder.setView(editText);
			// builder.show() returns the displayed dialog, which is kept on the page; the removal
			// dialog shown further down is not stored.
			page.setDialog(builder.show());
			return Unit.INSTANCE;
		}
		KeychainPage page = (KeychainPage) this.page;
		// Removal is offered only while page.isDeviceReady is set. Otherwise a not-in-range
		// ErrorMessage is posted instead.
		if (page.isDeviceReady()) {
			Context context = page.getContext();
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialog);
			Keychain keychain = page.keychain;
			int messageId;
			// SMARTPHONE and SMARTPHONE_IOS both pick the smartphone message; every other type,
			// KEYCHAIN for example, gets the keychain message.
			if (keychain.getKeychainType() != KeychainType.SMARTPHONE) {
				if (page.keychain.getKeychainType() != KeychainType.SMARTPHONE_IOS) {
					messageId = R.string.page_keychain_remove_keychain;
				} else {
					messageId = R.string.page_keychain_remove_smartphone;
				}
			} else {
				messageId = R.string.page_keychain_remove_smartphone;
			}
			builder.setMessage(messageId);
			builder.setNegativeButton(R.string.common_no, IgnoreKeychainListener.INSTANCE);
			// Only the yes button carries page-specific work; no uses a shared listener.
			builder.setPositiveButton(R.string.common_yes, new BiometricEnrollListener(page));
			builder.show();
		} else {
			EventBus.getDefault().post(new ErrorMessage(R.string.error_device_not_in_range));
		}
		return Unit.INSTANCE;
	}

	public KeychainRemoveAction(final int kind, final Object page) {
		// Arity 0 matches Function0.
		super(0);
		this.kind = kind;
		this.page = page;
	}
}
