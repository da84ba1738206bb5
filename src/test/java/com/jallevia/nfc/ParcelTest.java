/*
 * Checks that tags and their attribute objects survive a Parcel round trip through their CREATORs.
 * The fields covered are a Type 1 tag's UID and header, a Type 2 tag's UID page and CC, a Type 3
 * attribute block and a Type 4 CC. A generic Tag.CREATOR round trip must also carry a CC set with
 * setCc. A restored Type 2 tag must keep its chip type and still format once it is given the
 * handler's connection.
 */
package com.jallevia.nfc;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallevia.nfc.reader.handler.NFCReaderHandler;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.tag.Type1Tag;
import com.jallevia.nfc.tag.Type2Tag;
import com.jallevia.nfc.tag.Type3Tag;
import com.jallevia.nfc.tag.Type4Tag;
import com.jallevia.nfc.tag.attribute.AttributeInformation;
import com.jallevia.nfc.tag.attribute.CapabilityContainer;
import com.jallevia.nfc.tag.attribute.CapabilityContainerType4;
import com.jallevia.utils.Hex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

	/**
	 * Writes the value, then rewinds the parcel to position 0 so that createFromParcel reads from
	 * the first written byte; without the rewind it would start reading at the end of the data.
	 */
	private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return creator.createFromParcel(parcel);
	}

	@Test
	public void readTagsComeBackFromAParcel() throws Exception {
		Type1Tag type1 = roundTrip(TagFixture.read(TagFixture.open("type1.txt")), Type1Tag.CREATOR);
		assertEquals("1A2B3C4D5E6F70", Hex.bytesToHexString(type1.GetCardUid()));
		assertEquals(0x48, type1.GetHr1());
		assertEquals("1A2B3C4D5E6F", Hex.bytesToHexString(type1.GetUid1()));
		assertEquals("7000", Hex.bytesToHexString(type1.GetUid2()));

		Type2Tag read2 = (Type2Tag) TagFixture.read(TagFixture.open("type2.txt"));
		Type2Tag type2 = roundTrip(read2, Type2Tag.CREATOR);
		assertEquals("04000000", Hex.bytesToHexString(type2.GetUid3()));
		CapabilityContainer cc = roundTrip(read2.GetCapabilityContainer(), CapabilityContainer.CREATOR);
		assertEquals("(0xE1101200)", cc.toString());
		// setCc stores the Type 2 CC under getCc, the accessor that the Tag.CREATOR round trip
		// below is checked with.
		read2.setCc(read2.GetCapabilityContainer());
		assertEquals("(0xE1101200)", roundTrip(read2, Tag.CREATOR).getCc().toString());

		AttributeInformation ai = roundTrip(((Type3Tag) TagFixture.read(TagFixture.open("type3.txt")))
				.GetAttributeInformation(), AttributeInformation.CREATOR);
		assertEquals(79, ai.getNdefSize());
		// 13 blocks of 16 bytes give a maximum of 208 bytes.
		assertEquals(13 * 16, ai.getNdefMaxSize());
		assertTrue(ai.isCheckSum());

		CapabilityContainerType4 cc4 = roundTrip(((Type4Tag) TagFixture.read(TagFixture.open("desfire.txt")))
				.GetCapabilityContainerType4(), CapabilityContainerType4.CREATOR);
		assertEquals("E104", Hex.bytesToHexString(cc4.getNdefFID()));
		// 0x0700 is a maximum NDEF file size of 1792 bytes.
		assertEquals(0x0700, cc4.getNdefMaxSizeToInt());
	}

	@Test
	public void restoredType2TagKeepsItsChipTypeAndFormats() throws Exception {
		// an unformatted Ultralight C: UID pages, a zero CC, 48 pages
		NFCReaderHandler handler = TagFixture.openWith("3B898001F004A1B2C3D4E5F631DA",
				"04A1B29F" + "C3D4E5F6" + "04000000" + "00".repeat(45 * 4));
		// The memory holds 3 UID pages plus 45 zeroed pages, 48 pages in all, with a CC of zero,
		// so there is nothing to format from but the chip type.
		Type2Tag restored = roundTrip(TagFixture.read(handler), Type2Tag.CREATOR);
		assertEquals(Type2Tag.NXP_TYPE_MIFARE_ULTRALIGHT_C, restored.GetType());
		// Format acts through a connection, which the test attaches from the handler before
		// formatting the restored object.
		restored.SetConnection(handler.getTagConnection());
		restored.Format();
		// Reading again from the handler shows the CC that now sits in the tag's memory, not the
		// state of the restored object.
		assertEquals("(0xE1101200)", ((Type2Tag) TagFixture.read(handler)).GetCapabilityContainer().toString());
	}
}
