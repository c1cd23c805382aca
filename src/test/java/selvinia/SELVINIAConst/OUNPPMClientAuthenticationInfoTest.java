/*
 * Tests parsing of the server's list text and the time helpers in OUNPPMAuthenticationClient. list
 * builds that text in the same Key: value form the parser reads, always with Hyperpoint 1.5,-2.0,
 * and OUNPPMAuthenticationClientTest reuses it.
 */
package selvinia.SELVINIAConst;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

class OUNPPMClientAuthenticationInfoTest {

   static String list(Date server, Date client, String blackList) {
      return "ServerTimeNow: " + OUNPPMAuthenticationClient.getTimeFromDate(server)
            + "\nClientTimeNow: " + OUNPPMAuthenticationClient.getTimeFromDate(client)
            + "\nHyperpoint: 1.5,-2.0\nBlackList: " + blackList + "\n";
   }

   @Test
   void timeStringsRoundTrip() {
      // The value has a non-zero millisecond part, so an equal round trip shows the format keeps
      // milliseconds.
      Date d = new Date(1797500000123L);
      assertEquals(d, OUNPPMAuthenticationClient.getTimeFromString(OUNPPMAuthenticationClient.getTimeFromDate(d)));
      assertNotNull(OUNPPMAuthenticationClient.getTimeFromString(OUNPPMAuthenticationClient.getTimeNow()));
      // Text that does not parse gives null rather than an exception.
      assertNull(OUNPPMAuthenticationClient.getTimeFromString("not a time"));
   }

   @Test
   void blackListRules() throws Exception {
      long hour = 60 * 60 * 1000;
      Date server = new Date(System.currentTimeMillis() - hour);
      OUNPPMClientAuthenticationInfo info =
            new OUNPPMClientAuthenticationInfo(list(server, new Date(server.getTime() + 2 * hour), "17, 4242"));
      assertTrue(info.containsID(4242));
      assertFalse(info.containsID(42));
      assertTrue(info.isWithinGracePeriod());
      // The offset is client minus server: two hours ahead gives +2 hours here, one hour behind
      // gives -1 hour below.
      assertEquals(2 * hour, info.getTimeOffsetMSec());
      assertEquals(2, info.getHyperpoint().length());

      Date old = new Date(System.currentTimeMillis() - OUNPPMClientAuthenticationInfo.GRACE_PERIOD_MSEC - hour);
      // An empty BlackList value still adds one ID, the empty string, which matches no number.
      info = new OUNPPMClientAuthenticationInfo(list(old, new Date(old.getTime() - hour), ""));
      assertFalse(info.isWithinGracePeriod());
      assertFalse(info.containsID(4242));
      assertEquals(-hour, info.getTimeOffsetMSec());
   }
}
