/*
 * Tests the licence client with keys read from ./keys: lists are signed here with the server's
 * private key so the client's checks can be exercised, and one test runs the full exchange against
 * a local TLS server started as a child process. The tests share global state, namely the
 * selvinia.dongleSerial property, ServerFound and the file keys/ounppm.auth, and noDongle resets
 * the first two after each test. Paths are relative, so the tests must run from the project root
 * once the keys exist.
 */
package selvinia.SELVINIAConst;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Base.NAVAIDUtil;
import selvinia.SELVINIAApp;

class OUNPPMAuthenticationClientTest {

   /**
    * One hour in milliseconds; 3,600,000 fits in an int, so the int product is exact before it is
    * widened.
    */
   static final long HOUR = 60 * 60 * 1000;

   // The base 64 data and signature of a list, signed with the server's key as the licence server does.
   static String[] signed(byte[] data) throws Exception {
      // Wrong store or key passwords make load or getKey throw, which fails whichever test called
      // signed.
      KeyStore serverPri = KeyStore.getInstance("JKS");
      serverPri.load(new FileInputStream("./keys/OUNPPMServer.jks"), "SERVER_STORE_PASSWORD".toCharArray());
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initSign((PrivateKey) serverPri.getKey("OUNPPMServerKeys", "SERVER_KEY_PASSWORD".toCharArray()));
      sig.update(data);
      // Returns {data, signature}, both base 64, the pair that updateBlackList and
      // verifyClientTimeStamp take and that the .auth files store on two lines.
      return new String[] {Base64.encodeBase64String(data), Base64.encodeBase64String(sig.sign())};
   }

   static String[] signed(String list) throws Exception {
      return signed(list.getBytes(StandardCharsets.UTF_8));
   }

   /**
    * Captures what r prints to System.out; the finally puts the old stream back even when r
    * throws, so later tests print normally.
    */
   static String printed(Runnable r) {
      PrintStream stdout = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true));
      try {
         r.run();
      } finally {
         System.setOut(stdout);
      }
      return printed.toString();
   }

   /**
    * Clears the global state a test may set, so each test starts with no dongle serial and
    * ServerFound false.
    */
   @AfterEach
   void noDongle() {
      System.clearProperty("selvinia.dongleSerial");
      OUNPPMAuthenticationClient.ServerFound = false;
   }

   @Test
   void runsAgainstTheStandInInBothModes() throws Exception {
      String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
      // The server runs in its own JVM from source; its merged output is read line by line as a
      // log of what it received and answered, so the assertions below depend on the order of those
      // lines.
      Process server = new ProcessBuilder(java, "stubs/LicenceServerStandIn.java").redirectErrorStream(true).start();
      BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
      try {
         // Blocks until the server reports it is listening, so the client never connects before
         // the socket is bound.
         assertEquals("listening on 127.0.0.1:443", log.readLine());

         // Deletes any list stored by an earlier run, so the list checked below comes from this
         // exchange.
         Files.deleteIfExists(Path.of("keys/ounppm.auth"));
         System.setProperty("selvinia.dongleSerial", "4242");
         OUNPPMAuthenticationClient client = new OUNPPMAuthenticationClient(new SELVINIAApp());
         // run executes on this thread; its console report must name the TLS cipher suite and the
         // server certificate's subject.
         String report = printed(client::run);
         assertTrue(report.contains("getCipherSuite: TLS_"), report);
         assertTrue(report.contains("Cert #0: CN=OUNPPMServer"), report);
         // The server lists the client's own UID, so both the stored list text and the parsed info
         // blacklist 4242.
         assertTrue(OUNPPMAuthenticationClient.getBlackList().contains("BlackList: 4242"));
         assertTrue(client.info.containsID(4242));
         // The server logs one line with everything it received, including the UID, then one line
         // with its answer.
         assertTrue(log.readLine().contains("UID: 4242"));
         assertEquals("answered: black list refusing UID 4242", log.readLine());

         // Without a dongle the program is refused its session and ends.
         Process app = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "selvinia.SELVINIAApp")
               .redirectErrorStream(true).start();
         // Runs the whole program in a new JVM on this test's class path with no dongle property,
         // so the UID is -2 and the IP exchange is taken; readAllBytes returns only when the
         // program's output closes, that is, when it ends.
         String out = new String(app.getInputStream().readAllBytes());
         assertEquals(0, app.waitFor());
         // The client echoes the server's commands in order, and the refused session then prints
         // Invalid SessionID.
         assertTrue(out.contains("Processing SendingIPListSignature\nProcessing TerminateSession...\nInvalid SessionID"), out);
         // The server logs UID -2, then the IP list it signed, then the session ID it received,
         // which arrives as the text null.
         assertTrue(log.readLine().contains("UID: -2"));
         assertTrue(log.readLine().startsWith("answered: IP list"));
         assertEquals("received: session ID null", log.readLine());
      } finally {
         // destroy stops the server's endless accept loop; waitFor makes sure the process is gone
         // before the test returns.
         server.destroy();
         server.waitFor();
      }
   }

   @Test
   void enforceBlackListFlipsOnlyUnlistedDongleWithinGracePeriod() throws Exception {
      System.setProperty("selvinia.dongleSerial", "4242");
      Date now = new Date();
      // One hour past the grace period, counted back from now.
      Date old = new Date(now.getTime() - OUNPPMClientAuthenticationInfo.GRACE_PERIOD_MSEC - HOUR);
      // Every list carries Hyperpoint 1.5,-2.0. A fresh list that does not name 4242 gets get(0)
      // flipped to -1.5; when 4242 is listed, or the list is older than the grace period, it stays
      // 1.5.
      assertEquals(-1.5, enforce(OUNPPMClientAuthenticationInfoTest.list(now, now, "17")).info.getHyperpoint().get(0));
      assertEquals(1.5, enforce(OUNPPMClientAuthenticationInfoTest.list(now, now, "17, 4242")).info.getHyperpoint().get(0));
      assertEquals(1.5, enforce(OUNPPMClientAuthenticationInfoTest.list(old, old, "17")).info.getHyperpoint().get(0));
   }

   /**
    * Signs the list, hands data and signature to updateBlackList, then enforces, returning the
    * client so its info can be inspected.
    */
   static OUNPPMAuthenticationClient enforce(String list) throws Exception {
      String[] s = signed(list);
      OUNPPMAuthenticationClient client = new OUNPPMAuthenticationClient(null);
      client.updateBlackList(s[0], s[1]);
      client.enforceBlackList();
      return client;
   }

   @Test
   void tamperedStoredListIsNotUsed() throws Exception {
      Date now = new Date();
      String[] s = signed(OUNPPMClientAuthenticationInfoTest.list(now, now, "17"));
      String[] other = signed(OUNPPMClientAuthenticationInfoTest.list(now, now, "18"));
      // Stores the data of one signed list with the signature of another, so the pair cannot
      // verify.
      NAVAIDUtil.writeASCIITextFile("./keys/ounppm.auth", other[0] + "\n" + s[1]);
      // A stored list whose signature does not match its data gives null, not a list.
      assertNull(OUNPPMAuthenticationClient.getBlackList());
      OUNPPMAuthenticationClient client = new OUNPPMAuthenticationClient(null);
      // With no usable list the client prints that an update is required and leaves info null.
      assertTrue(printed(client::enforceBlackList).contains("Mandatory Authentication update required."));
      assertNull(client.info);
   }

   @Test
   void clockCheckRefusesListMoreThan25HoursOff() throws Exception {
      Date now = new Date();
      OUNPPMAuthenticationClient client = new OUNPPMAuthenticationClient(null);
      // A client clock 24 hours ahead of the server passes and one 26 hours behind fails, so the
      // limit lies between them.
      String[] ok = signed(OUNPPMClientAuthenticationInfoTest.list(now, new Date(now.getTime() + 24 * HOUR), ""));
      String[] off = signed(OUNPPMClientAuthenticationInfoTest.list(now, new Date(now.getTime() - 26 * HOUR), ""));
      assertTrue(client.verifyClientTimeStamp(ok[0], ok[1]));
      assertFalse(client.verifyClientTimeStamp(off[0], off[1]));
      // Data from one list with the signature of another is refused even though its times are in
      // range.
      assertFalse(client.verifyClientTimeStamp(ok[0], off[1]));
   }

   @Test
   void verifiesFilesSignedWithServerKey(@TempDir Path dir) throws Exception {
      Path jar = dir.resolve("SELVINIA.jar");
      // Seven arbitrary bytes serve as the jar's content; only their signature matters.
      Files.write(jar, new byte[] {80, 75, 3, 4, 0, 1, 2});
      String[] s = signed(Files.readAllBytes(jar));
      // signed.auth holds data and signature on two lines; SELVINIA.jar.auth beside the jar holds
      // only the signature, which verifyOUNPPMJarFileWithPublicKey reads for the jar's path.
      Files.writeString(dir.resolve("signed.auth"), s[0] + "\n" + s[1]);
      Files.writeString(dir.resolve("SELVINIA.jar.auth"), s[1]);
      assertTrue(OUNPPMAuthenticationClient.verifyFileWithPublicKey(jar.toString(), dir.resolve("signed.auth").toString()));
      assertTrue(OUNPPMAuthenticationClient.verifyOUNPPMJarFileWithPublicKey(jar.toString()));

      // Changing the last byte must make both checks fail, and so must a jar that does not exist.
      Files.write(jar, new byte[] {80, 75, 3, 4, 0, 1, 3});
      assertFalse(OUNPPMAuthenticationClient.verifyFileWithPublicKey(jar.toString(), dir.resolve("signed.auth").toString()));
      assertFalse(OUNPPMAuthenticationClient.verifyOUNPPMJarFileWithPublicKey(jar.toString()));
      assertFalse(OUNPPMAuthenticationClient.verifyOUNPPMJarFileWithPublicKey(dir.resolve("missing.jar").toString()));
   }

   @Test
   void signatureTestShowsTamperedCopyFailing() {
      // signatureTest loads the server's private key and prints its algorithm, then reports a
      // failed check on a changed copy.
      String out = printed(OUNPPMAuthenticationClient::signatureTest);
      assertTrue(out.contains("Server Private Key loaded: RSA"), out);
      assertTrue(out.contains("Signature failed..."), out);
   }
}
