/*
 * Checks that FileSendingData's two forms, a plain file and a location, keep every field across a
 * Parcel round trip. It also checks that FileTransferData turns null inputs into empty defaults.
 */
package fi.dormeza.musa.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import fi.dormeza.musa.service.api.client.messaging.GeolocPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSendingDataTest {

	private static FileSendingData roundTrip(FileSendingData data) {
		Parcel parcel = Parcel.obtain();
		data.writeToParcel(parcel, 0);
		// Writing leaves the position at the end, so it is reset to 0 before the CREATOR reads the
		// fields back in the same order.
		parcel.setDataPosition(0);
		FileSendingData copy = FileSendingData.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	@Test
	public void fileFormSurvivesParcel() {
		FileSendingData copy = roundTrip(new FileSendingData("tel:+358401111111", "/sdcard/a.jpg", null, true, "s1"));
		assertEquals("tel:+358401111111", copy.getContact());
		assertEquals("/sdcard/a.jpg", copy.getFileName());
		// A null compressed file name comes back as an empty string, not null.
		assertEquals("", copy.getCompressedFileName());
		assertTrue(copy.isGroupChat());
		assertEquals("s1", copy.getSessionId());
		assertFalse(copy.isLocationFile());
		assertNull(copy.getGeolocPush());
	}

	@Test
	public void locationFormSurvivesParcel() {
		// The arguments are label, latitude, longitude, altitude, expiration, accuracy, group flag
		// and session id, as the asserts below read them back.
		FileSendingData copy = roundTrip(new FileSendingData("tel:+358401111111", "loc.xml", "Home", 60.17, 24.94,
				12.5, 1000L, 3.5f, false, "s2"));
		assertTrue(copy.isLocationFile());
		assertFalse(copy.isGroupChat());
		assertEquals("s2", copy.getSessionId());
		GeolocPush geoloc = copy.getGeolocPush();
		assertEquals("Home", geoloc.getLabel());
		// A delta of 0 requires the doubles to come back bit-identical from the parcel.
		assertEquals(60.17, geoloc.getLatitude(), 0);
		assertEquals(24.94, geoloc.getLongitude(), 0);
		assertEquals(12.5, geoloc.getAltitude(), 0);
		assertEquals(1000L, geoloc.getExpiration());
		assertEquals(3.5f, geoloc.getAccuracy(), 0);
	}

	@Test
	public void fileTransferDataKeepsEmptyDefaults() {
		// Every null string comes back as an empty string. The send-file flag defaults to true and
		// the geolocation stays null.
		FileTransferData data = new FileTransferData("tel:+358401111111", null, null, null, false, null);
		assertEquals("", data.getFileName());
		assertEquals("", data.getCompressedFileName());
		assertEquals("", data.getMessageId());
		assertEquals("", data.getSessionId());
		assertTrue(data.getSendFileValue());
		assertNull(data.getGeoloc());
	}
}
