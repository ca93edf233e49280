// Stand-in for the consent SDK, which no registry here serves: not the SDK itself.
package e.a.a.b;

/** A consent error. */
public class e_2 {
}
