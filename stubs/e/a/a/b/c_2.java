// Stand-in for the consent SDK, which no registry here serves: not the SDK itself.
package e.a.a.b;

import android.app.Activity;

import com.google.android.gms.ads.StandIn;

/** Consent information: the status comes from an update, which needs the network. */
public class c_2 {

	/** What the consent server answers to an update. */
	public static c_3 serverAnswer = c_3.NOT_REQUIRED;

	/** Whether the user gives consent where it is required. */
	public static boolean userConsents = true;

	private c_3 status = c_3.UNKNOWN;
	private boolean updated;

	public enum c_3 {
		UNKNOWN, REQUIRED, NOT_REQUIRED
	}

	/** The update succeeded. */
	public interface a_3 {
		void a();
	}

	/** The update failed. */
	public interface b_3 {
		void a(e_2 formError);
	}

	/** The consent status. */
	public c_3 a() {
		return status;
	}

	/** Updates the status from the server: it answers online and fails offline. */
	public void b(Activity activity, d_2 params, a_3 onUpdated, b_3 onFailed) {
		StandIn.later(() -> {
			if (StandIn.online(activity)) {
				status = serverAnswer;
				updated = true;
				onUpdated.a();
			} else {
				onFailed.a(new e_2());
			}
		});
	}

	/** Ads may be requested once an update has succeeded and any required consent is given. */
	public boolean c() {
		return updated && (status != c_3.REQUIRED || userConsents);
	}
}
