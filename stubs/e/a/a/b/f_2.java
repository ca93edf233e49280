// Stand-in for the consent SDK, which no registry here serves: not the SDK itself.
package e.a.a.b;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.StandIn;

public class f_2 {

	/** The consent form was dismissed, with an error or null. */
	public interface a_3 {
		void a(e_2 formError);
	}

	/** The consent information of the app. */
	public static c_2 a(Context context) {
		return new c_2();
	}

	/** Shows no form: reports its dismissal with no error. */
	public static void b(Activity activity, a_3 onDismissed) {
		StandIn.later(() -> onDismissed.a(null));
	}
}
