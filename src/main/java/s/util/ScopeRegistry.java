package s.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class ScopeRegistry {
	public static final Scope[] emptyArray = new Scope[0];
	public static final List<Scope> registry = new ArrayList<>();
	/**
	 * Scope is abstract, so the shared default instance has to be an empty anonymous subclass.
	 */
	public static final Scope defaultScope = new Scope() {};

	public static class AnonymousSuffixScope extends Scope {
		static {
			// Matches trailing anonymous class suffixes such as "$1$2"
			Pattern.compile("(\\$\\d+)+$");
		}
	}

	public abstract static class Scope {
		public Scope() {
			new ThreadLocal<>();
		}
	}

}
