/*
 * Dispatches a click on an about page to one of several actions, chosen by the kind fixed at
 * construction: going back, opening a web link, composing a support email, or starting a scan
 * through the host activity. The link and email actions build an implicit Intent and ask the
 * package manager whether any activity can handle it. When none can, or when the link is not a
 * network URL, a long toast is shown instead. The listener holds no mutable state, so one instance
 * can serve repeated clicks.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.navigation.fragment.NavHostFragment;

import app.canbus.client.view.activities.main.MainActivityView;

import com.brinovio.canblu.R;
import com.brinovio.canblu.view.pages.app.AboutAppPage;

// Click handler shared by the page's buttons; kind selects the action.
public final class AboutAppClickListener implements View.OnClickListener {
	public final int kind;
	/**
	 * Held as Object and cast to AboutAppPage only inside the chosen branch, so passing another
	 * type fails with ClassCastException on click, not at construction.
	 */
	public final Object page;

	@Override
	public final void onClick(final View view) {
		int kind = this.kind;
		// Kinds: 0 navigates up, 1 opens the manual link, 2 composes a support
		// email, 3 opens the battery link and 4 starts scanning. Others throw
		// NullPointerException.
		if (kind != 0) {
			// Left null when the page has no context; URLUtil.isNetworkUrl returns false for null,
			// so the link branches then show the toast.
			String url = null;
			if (kind != 1) {
				if (kind != 2) {
					if (kind != 3) {
						if (kind != 4) {
							throw null;
						}
						AboutAppPage page = (AboutAppPage) this.page;
						MainActivityView activity = page.getMainActivity();
						if (activity != null) {
							activity.startScanning();
						}
						return;
					}
					AboutAppPage page = (AboutAppPage) this.page;
					Context context = page.getContext();
					if (context != null) {
						url = context.getString(R.string.page_about_app_battery_browser_link);
					}
					// Only http or https URLs pass; any other scheme also falls through to the
					// toast.
					if (URLUtil.isNetworkUrl(url)) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// A null result means no installed app handles the intent, and checking it
						// first keeps startActivity from throwing ActivityNotFoundException.
						if (intent.resolveActivity(page.getContext().getPackageManager()) != null) {
							page.startActivity(intent);
						} else {
							Toast.makeText(page.getContext(), R.string.no_application_found_for_action, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(page.getContext(), R.string.no_application_found_for_action, Toast.LENGTH_LONG).show();
					}
					return;
				}
				AboutAppPage page = (AboutAppPage) this.page;
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SENDTO);
				// ACTION_SENDTO delivers to the address carried in the intent's data URI, set from
				// a string resource on the next line.
				intent.setType("message/rfc822");
				Context context = page.getContext();
				intent.setData(Uri.parse(context != null ? context.getString(R.string.page_about_app_support_email)
						: null));
				intent.putExtra(Intent.EXTRA_SUBJECT,
						context != null ? context.getString(R.string.page_about_app_support_email_topic) : url);
				if (intent.resolveActivity(page.getContext().getPackageManager()) != null) {
					page.startActivity(intent);
				} else {
					Toast.makeText(page.getContext(), R.string.no_application_found_for_action, Toast.LENGTH_LONG).show();
				}
				return;
			}
			AboutAppPage page = (AboutAppPage) this.page;
			Context context = page.getContext();
			if (context != null) {
				url = context.getString(R.string.page_about_app_manual_browser_link);
			}
			if (URLUtil.isNetworkUrl(url)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				if (intent.resolveActivity(page.getContext().getPackageManager()) != null) {
					page.startActivity(intent);
				} else {
					Toast.makeText(page.getContext(), R.string.no_application_found_for_action, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(page.getContext(), R.string.no_application_found_for_action, Toast.LENGTH_LONG).show();
			}
			return;
		}
		// With kind 0, the page's back stack is popped one level.
		NavHostFragment.findNavController((AboutAppPage) this.page).navigateUp();
	}

	public AboutAppClickListener(final int kind, final Object page) {
		this.kind = kind;
		this.page = page;
	}
}
