/*
 * Tests OUNPPMIPAuthentication's line exchanges on in-memory streams: server wraps canned lines
 * that the code reads as the server's replies, and a StringWriter records what it writes back.
 */
package selvinia.SELVINIAConst;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class OUNPPMIPAuthenticationTest {

   static BufferedReader server(String lines) {
      return new BufferedReader(new StringReader(lines));
   }

   @Test
   void isValidIPAddressMatchesListAndAsksServer() {
      StringWriter sent = new StringWriter();
      // The first argument holds one pattern per line. When .* is present, .* is written and the
      // server's true is accepted; when only 0\.0\.0\.0 is given, No Connection is written and the
      // result is false.
      assertTrue(OUNPPMIPAuthentication.isValidIPAddress("0\\.0\\.0\\.0\n.*\n", server("true\n"), new BufferedWriter(sent)));
      assertEquals(".*\n", sent.toString());

      sent = new StringWriter();
      assertFalse(OUNPPMIPAuthentication.isValidIPAddress("0\\.0\\.0\\.0\n", server("true\n"), new BufferedWriter(sent)));
      assertEquals("No Connection\n", sent.toString());
   }

   @Test
   void keepAliveAnswersPingsUntilCleared() {
      assertFalse(OUNPPMIPAuthentication.needAsyncHardwareDonglePoller());
      StringWriter sent = new StringWriter();
      OUNPPMAuthenticationClient.ServerFound = true;
      // Each ping gets a pong, other lines are skipped, and once input ends ServerFound is left
      // false.
      OUNPPMIPAuthentication.KeepAlive(server("ping\nstatus\nping\n"), new BufferedWriter(sent));
      assertEquals("pong\npong\n", sent.toString());
      assertFalse(OUNPPMAuthenticationClient.ServerFound);

      sent = new StringWriter();
      // keepalive is static: clearing it makes KeepAlive answer dead, and the finally restores it
      // for other tests.
      OUNPPMIPAuthentication.keepalive = false;
      try {
         OUNPPMIPAuthentication.KeepAlive(server("ping\nping\n"), new BufferedWriter(sent));
      } finally {
         OUNPPMIPAuthentication.keepalive = true;
      }
      assertEquals("dead\n", sent.toString());
   }
}
