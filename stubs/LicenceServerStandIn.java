/*
 * Licence server stand-in: a plain replacement for the authentication server that SELVINIA's
 * licence client talks to, which these machines cannot have. It always refuses: a dongle client
 * gets a signed black list that lists its own UID, an IP client gets a signed IP list and then
 * "false" for its session ID.
 *
 * Run from the project's root after stubs/make-keys.sh:  java stubs/LicenceServerStandIn.java
 * It listens on 127.0.0.1:443 over TLS with keys/OUNPPMServer.jks and requires the client's
 * certificate (keys/clientpub.jks). It logs what it receives and answers, one line each.
 */

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class LicenceServerStandIn {

   static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM y '@' HH:mm:ss:SSS zzz", Locale.US);

   public static void main(String[] args) throws Exception {
      KeyStore serverKeys = KeyStore.getInstance("JKS");
      serverKeys.load(new FileInputStream("keys/OUNPPMServer.jks"), "SERVER_STORE_PASSWORD".toCharArray());
      KeyManagerFactory keyManager = KeyManagerFactory.getInstance("SunX509");
      keyManager.init(serverKeys, "SERVER_KEY_PASSWORD".toCharArray());
      KeyStore clientPub = KeyStore.getInstance("JKS");
      clientPub.load(new FileInputStream("keys/clientpub.jks"), "CLIENT_STORE_PASSWORD".toCharArray());
      TrustManagerFactory trustManager = TrustManagerFactory.getInstance("SunX509");
      trustManager.init(clientPub);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(keyManager.getKeyManagers(), trustManager.getTrustManagers(), null);
      PrivateKey signingKey = (PrivateKey) serverKeys.getKey("OUNPPMServerKeys", "SERVER_KEY_PASSWORD".toCharArray());

      SSLServerSocket server = (SSLServerSocket) ssl.getServerSocketFactory()
            .createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
      server.setNeedClientAuth(true);
      System.out.println("listening on 127.0.0.1:443");
      while (true) {
         try (SSLSocket socket = (SSLSocket) server.accept()) {
            serve(socket, signingKey);
         } catch (Exception e) {
            System.out.println("connection failed: " + e);
         }
      }
   }

   static void serve(SSLSocket socket, PrivateKey signingKey) throws Exception {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
      send(out, "GetOUNPPMVersionInfo");

      String received = "";
      String uid = null;
      String clientTime = null;
      while (clientTime == null) {
         String line = in.readLine();
         if (line == null) throw new Exception("client closed before ClientTimeNow");
         received += (received.isEmpty() ? "" : " | ") + line;
         if (line.startsWith("UID: ")) uid = line.substring(5).trim();
         if (line.startsWith("ClientTimeNow: ")) clientTime = line.substring(15).trim();
      }
      boolean ipLicence = "-2".equals(uid);
      String address = ipLicence ? in.readLine() : null;
      System.out.println("received: " + received + (ipLicence ? " | address " + address : ""));

      String list = ipLicence ? address + "\n"
            : "ServerTimeNow: " + DATE_FORMAT.format(new Date()) + "\nClientTimeNow: " + clientTime + "\nBlackList: " + uid + "\n";
      byte[] data = list.getBytes(StandardCharsets.UTF_8);
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initSign(signingKey);
      sig.update(data);
      String kind = ipLicence ? "IPList" : "BlackList";
      send(out, "Sending" + kind + "Data\n" + Base64.getEncoder().encodeToString(data)
            + "\nSending" + kind + "Signature\n" + Base64.getEncoder().encodeToString(sig.sign())
            + "\nTerminateSession");
      System.out.println("answered: " + (ipLicence ? "IP list [" + address + "]" : "black list refusing UID " + uid));

      if (ipLicence) {
         System.out.println("received: session ID " + in.readLine());
         send(out, "false");
         System.out.println("answered: false, session refused");
      }
   }

   static void send(BufferedWriter out, String lines) throws Exception {
      out.write(lines + "\n");
      out.flush();
   }
}
