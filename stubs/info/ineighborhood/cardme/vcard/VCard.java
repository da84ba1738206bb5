/*
 * Stand-in for the vCard type of the cardme library, which no registry serves: it keeps the
 * vCard's text as the NDEF record carried it.
 */
package info.ineighborhood.cardme.vcard;

public class VCard {

	private final String text;

	public VCard(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
