/*
 * Checks Station.staDispName on one name mixing dashes and backslashes, which must come out as
 * Jianguomen.
 */
package info.britenix.bjmtr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StationTest {

	@Test
	public void displayNameDropsMarkersAndTheMarkersThatTheirRemovalForms() {
		Station station = new Station();
		station.staName = "Jian--\\\\guo-\\\\men\\";
		assertEquals("Jianguomen", station.staDispName());
	}
}
