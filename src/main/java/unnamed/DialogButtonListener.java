/*
 * Acts as a dialog button listener whose click does nothing for kind 0 or 1 and throws
 * NullPointerException for any other kind; two shared instances cover both kinds.
 */
package unnamed;

import android.content.DialogInterface;

// Dialog button listener that does nothing for its known kinds.
public final class DialogButtonListener implements DialogInterface.OnClickListener {
	public static final DialogButtonListener NEGATIVE = new DialogButtonListener(0);
	public static final DialogButtonListener POSITIVE = new DialogButtonListener(1);
	public final int kind;

	public DialogButtonListener(final int kind) {
		this.kind = kind;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int id) {
		int kind = this.kind;
		if (kind != 0) {
			if (kind != 1) {
				throw null;
			}
		}
	}
}
