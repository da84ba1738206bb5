/*
 * Stand-in for the shaded BouncyCastle provider the library was built against: a provider named
 * "BC" that hands every algorithm on to the real BouncyCastle provider (bcprov-jdk18on).
 */
package noconflict.org.bouncycastle.jce.provider;

import java.security.Provider;

public class BouncyCastleProvider extends Provider {

	public BouncyCastleProvider() {
		super("BC", "1.87", "BouncyCastle provider, shaded name");
		putAll(new org.bouncycastle.jce.provider.BouncyCastleProvider());
	}
}
