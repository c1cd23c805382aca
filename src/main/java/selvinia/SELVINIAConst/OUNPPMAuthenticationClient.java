package selvinia.SELVINIAConst;

import Base.NAVAIDUtil;

import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JOptionPane;

import selvinia.SELVINIAApp;
import selvinia.Version;

import org.apache.commons.codec.binary.Base64;

public class OUNPPMAuthenticationClient implements HandshakeCompletedListener, Runnable {

   protected SSLSocket socket = null;
   protected OUNPPMClientAuthenticationInfo info = null;
   protected IFaceOUNPPMAuthenticationClientCallback callback = null;

   protected String blackListDataBase64 = "";
   protected String blackListSignatureBase64 = "";

   public static boolean ServerFound = false;

   public static final SimpleDateFormat DATE_FORMAT =
       new SimpleDateFormat("dd MMM y '@' HH:mm:ss:SSS zzz", Locale.US);

   protected Semaphore mutexHYPERPLANE_NRM_VEC = new Semaphore(1);
   public String sessionID;

   /**
    * Starts the authentication client on its own thread. The client connects to an
    * authentication server, gets the black list, verifies that the time is correct,
    * and if so, stores the new black list.
    *
    * @param caller The callback handed to the client.
    */
   public static void startAsyncAuthentication(IFaceOUNPPMAuthenticationClientCallback caller) {
      try {
         OUNPPMAuthenticationClient c = new OUNPPMAuthenticationClient(caller);
         Thread t = new Thread(c);
         t.start(); // This will execute the code within the "Run" method.
      } catch (Exception e) {
         System.out.println("ERROR Spawning Authentication Client Thread...");
         e.printStackTrace();
      }
   }

   public OUNPPMAuthenticationClient(IFaceOUNPPMAuthenticationClientCallback callback) {
      this.callback = callback;
   }

   private SSLContext loadKey() {
      SSLContext ssl = null;
      try {
         // Load up a store of keys from a java key store.
         KeyStore clientKeys = KeyStore.getInstance("JKS");
         clientKeys.load(
                 new FileInputStream("./keys/OUNPPMClient.jks"),
                 "CLIENT_STORE_PASSWORD".toCharArray());

         // Initialize a key manager from the client keys and the key password
         KeyManagerFactory clientKeyManager = KeyManagerFactory.getInstance("SunX509");
         clientKeyManager.init(
                 clientKeys,
                 "CLIENT_KEY_PASSWORD".toCharArray());

         // Load up a store of public keys (that's all that's needed) from the java key store for a server
         KeyStore serverPub = KeyStore.getInstance("JKS");
         serverPub.load(
                 new FileInputStream("./keys/serverpub.jks"),
                 "SERVER_STORE_PASSWORD".toCharArray());

            // Initialize a trust manager with the server public key
            TrustManagerFactory trustManager = TrustManagerFactory.getInstance("SunX509");
            trustManager.init(serverPub);

         // Initialize an SSLContext to use these managers.
            ssl = SSLContext.getInstance("TLS");
         ssl.init(clientKeyManager.getKeyManagers(),
                 trustManager.getTrustManagers(),
                 SecureRandom.getInstance("SHA1PRNG"));

      }
      catch (Exception e) {
         System.out.println("Exception in key store.");
         e.printStackTrace();
      }
      return ssl;
   }

   @Override
   public void run() {
      SSLContext ssl;
      BufferedReader in = null;
      BufferedWriter out = null;

         ssl = loadKey();
         if (ssl == null) return;

         ArrayList<String> servers = new ArrayList<String>();
         servers.add("127.0.0.1");
         servers.add("authserver.example");

         // Up to three additional servers may be listed in this file, one per line.
         String aS = NAVAIDUtil.readASCIITextFile("additionalAuthenticationServers.txt");
         try {
            String[] addList = aS.split("\n");
            for (int i = 0; i < addList.length && i < 3; i++) {
               servers.add(addList[i]);
            }
         } catch (NullPointerException e) {
         }

     for (int i = 0; i < servers.size() && !ServerFound; i++) {
      String server = servers.get(i);
      if (establishConnection(ssl, server) == false) {
         System.out.println("WARNING: Failed to connect to authentication server... trying the next server.");
         continue;
      }else {
         System.out.println("Successfully connected to: " +servers.get(i));
         ServerFound = true;
      }
     }
     if (ServerFound) {
         OUNPPMIPAuthentication.clientSocketExited = false;
      try {
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            if (SELVINIAConst.getSerialNumber() > 0) {
                performDongleAuthentication(in, out);
            }

            if (SELVINIAConst.getSerialNumber() == -2) {
                performIPAuthentication(in,out);
            }
            OUNPPMIPAuthentication.authenticated = true;
            OUNPPMIPAuthentication.KeepAlive(in, out);
      }
      catch(Exception e) {
         System.out.println("WARNING: Failed to connect to authentication server... Stack Trace is below:\n");
         System.out.println("Trying next server in list.");
         e.printStackTrace();
      }
     } else if (!hasCheckoutLicense()) {
            JOptionPane.showMessageDialog(null, "Couldnt Authenticate client.");
            SELVINIAApp.getSELVINIAView().getFrame().dispatchEvent(new WindowEvent(SELVINIAApp.getSELVINIAView().getFrame(), WindowEvent.WINDOW_CLOSING));
            System.exit(0);
        }
     enforceBlackList();
   }

    private boolean hasCheckoutLicense() {
            return true;
            }


    private boolean performDongleAuthentication(BufferedReader in, BufferedWriter out) {
        try {
                    // Process commands until the server terminates the connection.
                    String s;
                    while(processMessage(s = in.readLine(), in, out));

                    // We now have blacklist data and signature from the server.
                    // While we trust the server to deliver security assotiation
                    // data correctly, we need to check for time synchronization.
                    if(verifyClientTimeStamp(blackListDataBase64, blackListSignatureBase64))
                        updateBlackList(blackListDataBase64, blackListSignatureBase64);
                    else
                        System.out.println("OUNPPMAuthenticationClient:: This machine's time is incorrect");
               } catch (Exception e) {
                   return false;
               }
        return true;
    }

    private boolean performIPAuthentication(BufferedReader in, BufferedWriter out) {
            try {
                String s;
                while(processMessage(s = in.readLine(), in, out));

                out.write(sessionID + "\n");
                out.flush();

                String SessionIdValid = in.readLine();

                //Need to validate Session ID

                switch (SessionIdValid) {
                    case "true":
                        System.out.println("SessionId Validated");
                        break;
                    case "false":
                        System.out.println("Invalid SessionID");
                        System.exit(0);                        
                        break;
                }
                OUNPPMIPAuthentication.decodeAndValidate(in, out);

               } catch (Exception e) {
                   return false;
               }
                return true;
    }
    
    private boolean establishConnection(SSLContext ssl, String server){
            System.setProperty("java.net.useSystemProxies", "true");
            List<Proxy> proxies;
            try {
               proxies = ProxySelector.getDefault().select(new URI("https://" + server));
            } catch(Exception e) {
               return false;
            }
            try {
            if(proxies.get(0).address() != null) {
               String tunnelHost = ((InetSocketAddress)proxies.get(0).address()).getHostName();
               int tunnelPort = ((InetSocketAddress)proxies.get(0).address()).getPort();
               Socket tunnel = new Socket(tunnelHost, tunnelPort);
               doTunnelHandshake(tunnel, server, 443);

               System.out.println("Attempting to authenticate via proxy: "+((InetSocketAddress)proxies.get(0).address()).getHostName().toString()+":"+((InetSocketAddress)proxies.get(0).address()).getPort());
               this.socket = (SSLSocket) ssl.getSocketFactory().createSocket(tunnel, server, 443, true);
            }else {
               System.out.println("Attempting to authenticate via direct connection.");
               this.socket = (SSLSocket) ssl.getSocketFactory().createSocket(server, 443);
            }

            System.out.println("   Attemping Secure Session Handshake now...");
            socket.addHandshakeCompletedListener(this);
            socket.startHandshake();
            System.out.println("   Secure Session Established...");
            } catch(Exception e) {
               System.out.println("WARNING: Failed to connect to authentication server... Stack Trace is below:\n");
               System.out.println("Trying next server in list.");
               final StringWriter stackTrace = new StringWriter();
               e.printStackTrace(new PrintWriter(stackTrace));
               System.out.println(stackTrace.toString());
               return false;
            }
            return true;
    }

    private void doTunnelHandshake(Socket tunnel, String host, int port)
   	throws IOException
      {
      OutputStream out = tunnel.getOutputStream();
      String javaVersion = "Java/"+System.getProperty("java.version");
      String userAgent = System.getProperty("http.agent") == null ? javaVersion : System.getProperty("http.agent") + " " + javaVersion;
      String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\n"
                   + "User-Agent: "
                   + userAgent
                   + "\r\n\r\n";
      byte b[];
      try {
         /*
          * We really do want ASCII7 -- the http protocol doesn't change
          * with locale.
          */
         b = msg.getBytes("ASCII7");
      } catch (UnsupportedEncodingException ignored) {
         /*
          * If ASCII7 isn't there, something serious is wrong, but
          * Paranoia Is Good (tm)
          */
         b = msg.getBytes();
      }
      out.write(b);
      out.flush();

      /*
       * We need to store the reply so we can create a detailed
       * error message to the user.
       */
      byte        reply[] = new byte[200];
      int         replyLen = 0;
      int         newlinesSeen = 0;
      boolean     headerDone = false;	/* Done on first newline */

      InputStream in = tunnel.getInputStream();
      boolean     error = false;

      while (newlinesSeen < 2) {
         int i = in.read();
         if (i < 0) {
            throw new IOException("Unexpected EOF from proxy");
         }
         if (i == '\n') {
            headerDone = true;
            ++newlinesSeen;
         } else if (i != '\r') {
            newlinesSeen = 0;
            if (!headerDone && replyLen < reply.length) {
               reply[replyLen++] = (byte) i;
            }
         }
      }

      /*
       * Converting the byte array to a string is slightly wasteful
       * in the case where the connection was successful, but it's
       * insignificant compared to the network overhead.
       */
      String replyStr;
      try {
         replyStr = new String(reply, 0, replyLen, "ASCII7");
      } catch (UnsupportedEncodingException ignored) {
         replyStr = new String(reply, 0, replyLen);
      }

      if (!replyStr.startsWith("HTTP/1.0 200")) {
         throw new IOException("Unable to tunnel through "
            + host + ":" + port
            + ".  Proxy returns \""
            + replyStr + "\"");
      }

      /* tunneling Handshake was successful! */
   }

   protected boolean processMessage(String s, BufferedReader in, BufferedWriter out) throws Exception {
      // End of stream: the server has closed the connection.
      if(s == null)
	    return false;
      if(s.equals("GetOUNPPMVersionInfo")) {
	    System.out.println("Processing GetOUNPPMVersionInfo...");
        String v = Version.getFileVersionInfo() + "\nUID: " + SELVINIAConst.getSerialNumber() + "\nClientTimeNow: " + DATE_FORMAT.format(new Date()) + "\n";
	    out.write(v);
        out.flush();
        
        if(SELVINIAConst.getSerialNumber() == -2) {//When IP based authentication
            out.write(OUNPPMIPAuthentication.getIP() + "\n");
            out.flush();
        }
      } else if(s.equals("SendingBlackListData")) {
	    System.out.println("Processing SendingBlackListData");

	    // The black list data should be encoded in the next line.
	    blackListDataBase64 = in.readLine();
        System.out.println("Black List Data base 64 is:\n" + blackListDataBase64);
       }
      else if(s.startsWith("SendingBlackListSignature")) {
	    System.out.println("Processing SendingBlackListSignature");

	    blackListSignatureBase64 = in.readLine();
        System.out.println("Black List Sig base 64 is:\n" + blackListSignatureBase64);
      }
      else if(s.equals("SendingIPListData"))
      {
          System.out.println("Processing SendingIPListData");
          OUNPPMIPAuthentication.setIPListDataBase64(in.readLine());
      }
      else if(s.startsWith("SendingIPListSignature"))
      {
          System.out.println("Processing SendingIPListSignature");
          OUNPPMIPAuthentication.setIPListSignatureBase64(in.readLine());
      }
      else if(s.equals("TerminateSession")) {
	    System.out.println("Processing TerminateSession...");
	    return false;
      }
      return true;
   }


    /**
     * Examines the clients stored set of revocation data and, if the dongle ID is not on
     * the list and the data is within its grace period, flips the hyperplane point.
     */
   protected void enforceBlackList() {
      try {
          Date now = new Date();
          info = new OUNPPMClientAuthenticationInfo(getBlackList());

          if (info != null) {
              //info has been created
              long diff = (now.getTime() - info.getServerTS().getTime());
              double diffHours = diff / ((double) 60 * 60 * 1000);

              System.out.println("DiffHours is " + diffHours);

              if (!info.containsID(info.getDongleID()) && info.isWithinGracePeriod()) {
                  info.setHyperplanePt(info.getHyperpoint().multiply(-1.0d));
              }
          }
      } catch (Exception e) {
          e.printStackTrace();
          System.out.println("Mandatory Authentication update required. Software is unusable until updates are complete.");
      }
   }

   /**
    * Takes the public key and the provided base 64 data and signature and returns true iff valid
    * @param dataBase64
    * @param signatureBase64
    * @param key
    * @return
    */
   public static boolean verifySignatureAuthenticityWithPublicKey(String dataBase64, String signatureBase64, PublicKey key) {
      byte[] dataBytes = org.apache.commons.codec.binary.Base64.decodeBase64(dataBase64);
      byte[] signatureBytes = org.apache.commons.codec.binary.Base64.decodeBase64(signatureBase64);

      return verifySignatureAuthenticityWithPublicKey(dataBytes, signatureBytes, key);

   }

   /**
    * This ensures two things. First, that the blacklist has been signed with server credentials.
    * And second, that the client machine hasn't had its time tampered with such that it is different
    * from the server time by more than 25 hours.
    *
    * Note: If an exception happens, it will just cause this to return false since it will be threaded.
    * @return
    */
   protected boolean verifyClientTimeStamp(String blackListDataBase64, String blackListSignatureBase64) {
      try {
            OUNPPMClientAuthenticationInfo info = new OUNPPMClientAuthenticationInfo(getBlackList(blackListDataBase64, blackListSignatureBase64));

          long diff = info.getTimeOffsetMSec();
          double diffHours = diff / ((double) 60 * 60 * 1000);

          System.out.println("DiffHours is " + diffHours);

          if(java.lang.Math.abs(diffHours) > 25) {
            // Means the machine is about 25 hours off from what the server says, so they can't lie.
            System.out.println("OUNPPMAuthenticationClient:: This machine's time is incorrect. This machines says the time is " + info.getClientTStoString() + " but the time should be closer to " + info.getServerTStoString() +".\nSet your machine's time to the correct time and try again. Authentication Update failed.");
            return false;
          }
      }
      catch(Exception e) {System.out.println("OUNPPMAuthenticationClient::verifyClientTimeStampMalformed encoutered an error...\n"); return false;}
      return true;
   }

   protected void updateBlackList(String blackListDataBase64, String blackListSignatureBase64) {
       try {
           PublicKey serverPublicKey = getServerPublicKey();
               if (verifySignatureAuthenticityWithPublicKey(blackListDataBase64, blackListSignatureBase64, serverPublicKey)) {
                   System.out.println("Signature is good");
                   // Now that the signature has been verified, we can store it.
                   // Note: The data and signature are in base 64
                   NAVAIDUtil.writeASCIITextFile("./keys/ounppm.auth", blackListDataBase64+"\n"+blackListSignatureBase64);
                   System.out.println("Updated Auth List");
               }
               else
                   System.out.println("Black List Signature failed...\n");

       } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Failed to update ./keys/ounppm.auth");
       }
   }

    /**
     * This is the callback used by the socket when the handshake is complete
     * @param hce
     */
   @Override
   public void handshakeCompleted(HandshakeCompletedEvent hce) {
      System.out.println("handshake completed");

      try {
         // Display some stats on the handshake.
         System.out.println("getCipherSuite: " + hce.getCipherSuite());

         SSLSession session = hce.getSession();
         System.out.println("getProtocol: " + session.getProtocol());
         System.out.println("getPeerHost: " + session.getPeerHost());

         Certificate[] certs = hce.getPeerCertificates();
         for(int i=0; i < certs.length; ++i) {
            if(certs[i] instanceof X509Certificate ) {
               X509Certificate cert = (X509Certificate)certs[i];
               System.out.println("Cert #"+i+": "+cert.getSubjectDN().getName());
            }
         }
      }
      catch(Exception e) {
         System.out.println("handshakeCompleted: "+e);
      }
   }

    // Convenience methods to convert the time string to Date and visa versa...
   public static String getTimeNow() {
      return DATE_FORMAT.format(new Date());
   }

    // Convenience methods to convert the time string to Date and visa versa...
   public static Date getTimeFromString(String time) {
      try {
        return DATE_FORMAT.parse(time);
      } catch(Exception e) {e.printStackTrace(); }
      return null;
   }
    // Convenience methods to convert the time string to Date and visa versa...
   public static String getTimeFromDate(Date time) {
      return DATE_FORMAT.format(time);
   }

   // Kept as backup... just in case an alternative implementation needed
   public static void doOtherTest(String args[])
       {
	     SSLSocket socket = null;
         BufferedReader in = null;

         try {
            // Load up a store of keys from a java key store.
            KeyStore clientKeys = KeyStore.getInstance("JKS");
            clientKeys.load(
                    new FileInputStream("./keys/OUNPPMClient.jks"),
                    "CLIENT_STORE_PASSWORD".toCharArray());

            // Initialize a key manager from the client keys and the key password
            KeyManagerFactory clientKeyManager = KeyManagerFactory.getInstance("SunX509");
            clientKeyManager.init(
                    clientKeys,
                    "CLIENT_KEY_PASSWORD".toCharArray());

            // Load up a store of public keys (that's all that's needed) from the java key store for a server
            KeyStore serverPub = KeyStore.getInstance("JKS");
            serverPub.load(
                    new FileInputStream("./keys/serverpub.jks"),
                    "SERVER_STORE_PASSWORD".toCharArray());

            // Initialize a trust manager with the server public key
            TrustManagerFactory trustManager = TrustManagerFactory.getInstance("SunX509");
            trustManager.init(serverPub);

            // Initialize an SSLContext to use these managers.
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(clientKeyManager.getKeyManagers(),
                    trustManager.getTrustManagers(),
                    SecureRandom.getInstance("SHA1PRNG"));

            // We now have a secure socket!
            socket = (SSLSocket)ssl.getSocketFactory().createSocket("testhost.example", 8889);
           socket.startHandshake();

            // Print everything the server sends until it closes the connection.
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String data;
            while ((data = in.readLine()) != null) {
               System.out.println(data);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
             System.out.println("Client exiting...");
             try {
                  System.in.read();
                  if (in   != null) in.close();
                  if (socket != null) socket.close();
             } catch (IOException e) {
                  e.printStackTrace();
             }
        }
    }

   public static void signatureTest() {
	     SSLSocket socket = null;
         BufferedReader in = null;

         try {
            // Load up a store of keys from a java key store.
            KeyStore clientKeys = KeyStore.getInstance("JKS");
            clientKeys.load(
                    new FileInputStream("./keys/OUNPPMClient.jks"),
                    "CLIENT_STORE_PASSWORD".toCharArray());

            // Initialize a key manager from the client keys and the key password
            KeyManagerFactory clientKeyManager = KeyManagerFactory.getInstance("SunX509");
            clientKeyManager.init(
                    clientKeys,
                    "CLIENT_KEY_PASSWORD".toCharArray());

            // Load up a store of public keys (that's all that's needed) from the java key store for a server
            KeyStore serverPub = KeyStore.getInstance("JKS");
            serverPub.load(
                    new FileInputStream("./keys/serverpub.jks"),
                    "SERVER_STORE_PASSWORD".toCharArray());

            // Initialize a trust manager with the server public key
            TrustManagerFactory trustManager = TrustManagerFactory.getInstance("SunX509");
            trustManager.init(serverPub);

            serverPub.getKey("OUNPPMServerKeys", "SERVER_STORE_PASSWORD".toCharArray());


            // Load up a store of private keys for a server
            KeyStore serverPri = KeyStore.getInstance("JKS");
            serverPri.load(
                    new FileInputStream("./keys/OUNPPMServer.jks"),
                    "SERVER_STORE_PASSWORD".toCharArray());

            // Initialize a trust manager with the server private key store
            TrustManagerFactory serverPriTrustManager = TrustManagerFactory.getInstance("SunX509");
            serverPriTrustManager.init(serverPri);

            PrivateKey serverPriKey =
                 (PrivateKey) serverPri.getKey("OUNPPMServerKeys","SERVER_KEY_PASSWORD".toCharArray());
            System.out.println("Server Private Key loaded: " + serverPriKey.getAlgorithm());

            

            String data = "Here is a signed string with important stuff that can't be faked, but openly readable"
                    +"\nHere is a signed string with important stuff that can't be faked, but openly readable"
                    +"\nHere is a signed string with important stuff that can't be faked, but openly readable"
                    +"\nHere is a signed string with important stuff that can't be faked, but openly readable"
                    +"\nHere is a signed string with important stuff that can't be faked, but openly readable"
                    +"\nHere is a signed string with important stuff that can't be faked, but openly readable"
                    +"\nHere is a signed string with important stuff that can't be faked, but openly readable"
                    +"\nHere is a signed string with important stuff that can't be faked, but openly readable"
                    +"\nHere is a signed string with important stuff that can't be faked, but openly readable"
                    +"\nHere is a signed string with important stuff that can't be faked, but openly readable\n";
            byte[] ba = data.getBytes("UTF8");

            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(serverPriKey);
            sig.update(ba);
            byte[] signedData = sig.sign();

            System.out.println("Original plain text was : "+data);
            System.out.println("Signature is : "+new String(signedData));

            String hex = NAVAIDUtil.convertStringToHex(signedData.toString());
            System.out.println("Signature is : " +hex);
            System.out.println("Signature is : " +NAVAIDUtil.convertHexToString(hex));


            System.out.println("=== Now trying to verify signature ===");
            // Now if the data were tampered with, our application
            // could verify the sender and the integrity of the data
            String data2 = data;

            // Now assume the forger sends us data2
            // If the data is tampered with, the signature
            // verification will fail.
            byte[] array = data2.getBytes("UTF8");
            array[0] = 97;
            data2 = new String(array, "UTF8");

            byte[] ba2 = data2.getBytes("UTF8");
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(serverPub.getCertificate("OUNPPMServerKeys"));
            verifier.update(ba2);

            boolean signIsGood = verifier.verify(signedData);
            if(signIsGood)
               System.out.println("Signature is good");
            else
               System.out.println("Signature failed...");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
             System.out.println("Client exiting...");
             try {
                  if (in   != null) in.close();
                  if (socket != null) socket.close();
             } catch (IOException e) {
                  e.printStackTrace();
             }
        }
    }

   public static PublicKey getServerPublicKey() {
      try {
            // Load up a store of public keys (that's all that's needed) from the java key store for a server
            KeyStore serverPub = KeyStore.getInstance("JKS");
            serverPub.load(
                    new FileInputStream("./keys/serverpub.jks"),
                    "SERVER_STORE_PASSWORD".toCharArray());

            // Initialize a trust manager with the server public key
            TrustManagerFactory trustManager = TrustManagerFactory.getInstance("SunX509");
            trustManager.init(serverPub);

            PublicKey serverPublicKey = serverPub.getCertificate("OUNPPMServerKeys").getPublicKey();
            return serverPublicKey;

      }catch(Exception e) {e.printStackTrace(); }

      return null;
   }

    public static String getBlackList(String blackListDataBase64, String blackListSignatureBase64) {
        String blackList = null;
        if (verifySignatureAuthenticityWithPublicKey(blackListDataBase64, blackListSignatureBase64, getServerPublicKey())) {
            byte[] blackListDat = org.apache.commons.codec.binary.Base64.decodeBase64(blackListDataBase64);

            try{blackList = new String(blackListDat, "UTF8");}
            catch (Exception e) {e.printStackTrace(); }
        }
        return blackList;

    }

    public static String getBlackList() {
        String blackList = null;
        String s = NAVAIDUtil.readASCIITextFile("./keys/ounppm.auth");
        String blackListDataBase64 = null;
        String blackListSignatureBase64 = null;
        try {
            if (s != null) {
                String[] parts = s.split("\n");
                blackListDataBase64 = parts[0].trim();
                blackListSignatureBase64 = parts[1].trim();
            }

        } catch(Exception e) {
            e.printStackTrace();
            System.out.println("./keys/ounppm.auth does not exist or was tampered with, returning a null blacklist...");
            return blackList;
        }

        if (blackListDataBase64 != null && verifySignatureAuthenticityWithPublicKey(blackListDataBase64, blackListSignatureBase64, getServerPublicKey())) {
            byte[] blackListDat = org.apache.commons.codec.binary.Base64.decodeBase64(blackListDataBase64);

            try{blackList = new String(blackListDat, "UTF8");}
            catch (Exception e) {e.printStackTrace(); }
        }
        return blackList;
    }

    public static boolean verifyFileWithPublicKey(String pathToFile, String pathToAuthFile) {
      byte[] dat = NAVAIDUtil.readBinaryFile(pathToFile);
      String datBase64 = org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(dat);

        String[] base64 = NAVAIDUtil.readASCIITextFile(pathToAuthFile).split("\\n");

        if (verifySignatureAuthenticityWithPublicKey(datBase64, base64[1], getServerPublicKey())) {
            return true;
        }

        return false;

   }

     /**
      * Verifies that the jar with a digital signature exists and is valid.
      * @return true iff the jar's signature is valid
      */
   public static boolean verifyOUNPPMJarFileWithPublicKey(String pathToJar) {
      byte[] dat = NAVAIDUtil.readBinaryFile(pathToJar);
      String sigBase64 = NAVAIDUtil.readASCIITextFile(pathToJar+".auth");
      
      if (dat == null) {
          System.out.println("./dist/SELVINIA.jar could not be read. Cannot verify authenticity.");
          return false;
      }

      if (sigBase64 == null) {
          System.out.println("./dist/SELVINIA.jar.auth could not be read. Cannot verify authenticity without signature.");
          return false;
      }

      byte[] sig = org.apache.commons.codec.binary.Base64.decodeBase64(sigBase64);

      if (verifySignatureAuthenticityWithPublicKey(dat, sig, getServerPublicKey())) return true;

      return false;
   }
   /**
    * Takes the public key and the provided data and signature and returns true iff valid
    * @param data
    * @param signature
    * @param key
    * @return
    */
   public static boolean verifySignatureAuthenticityWithPublicKey(byte[] data, byte[] signature, PublicKey key)
   {
            try {
                Signature verifier = Signature.getInstance("SHA1withRSA");
                verifier.initVerify(key);
                verifier.update(data);

                boolean signIsGood = verifier.verify(signature);
                if(signIsGood)
                    return true;
            } catch(Exception e) {e.printStackTrace(); }
            return false;
   }
   public static void main(String[] args) throws Exception {
          System.out.println("Verify of jar is " + verifyFileWithPublicKey("./dist/SELVINIA.jar", "./dist/SELVINIA.jar.auth"));
   }

}
