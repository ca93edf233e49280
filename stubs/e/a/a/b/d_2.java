// Stand-in for the consent SDK, which no registry here serves: not the SDK itself.
package e.a.a.b;

/** The parameters of a consent update. */
public class d_2 {

	public static class a {
		/** Whether the user is under the age of consent. */
		public a b(boolean underAgeOfConsent) {
			return this;
		}

		public d_2 a() {
			return new d_2();
		}
	}
}
