/*
 * Checks a signed list of allowed address patterns against this machine's public IP and exchanges
 * line-based messages with a license server over a caller-supplied reader and writer. The two
 * setters must run before decodeAndValidate, which checks the signature, decodes the list and
 * hands it to isValidIPAddress. That method reports the matching entry and ends the process if the
 * check fails. The static flags keepalive, clientSocketExited and FirstConnection are shared
 * between the validation path, KeepAlive and the ConnectionLostPopup thread.
 */
package selvinia.SELVINIAConst;

import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import selvinia.SELVINIAApp;

import org.apache.commons.codec.binary.Base64;

public class OUNPPMIPAuthentication {

    // some globals pertinent to establishing connection to access server
    public static boolean FirstConnection = false;
    /**
     * Once cleared, the next ping in KeepAlive is answered with "dead" and that loop ends.
     */
    public static boolean keepalive = true;
    /**
     * While true, ConnectionLostPopup keeps showing its dialogs.
     */
    public static boolean clientSocketExited = false;
    public static boolean authenticated = false;

    /**
     * Both values stay null until their setters are called, and decodeAndValidate reads them as
     * they are.
     */
    private static String IPListDataBase64;
    private static String IPListSignatureBase64;

    public static void setIPListDataBase64(String IPListDataBase64in) {
        IPListDataBase64 = IPListDataBase64in;
    }

    public static void setIPListSignatureBase64(String IPListSignatureBase64in) {
        IPListSignatureBase64 = IPListSignatureBase64in;
    }

    static public void decodeAndValidate(BufferedReader in, BufferedWriter out) {
        String validIPs = null;
        boolean verified = false;

        // The list is decoded only after its signature checks out against the server public key. A
        // bad signature leaves verified false, so the process exits below.
        if (OUNPPMAuthenticationClient.verifySignatureAuthenticityWithPublicKey(IPListDataBase64, IPListSignatureBase64, OUNPPMAuthenticationClient.getServerPublicKey())) {
            byte[] IPListBytes = Base64.decodeBase64(IPListDataBase64);
            try {
                validIPs = new String(IPListBytes, "UTF8");
                verified = isValidIPAddress(validIPs, in, out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("Failed to verify signature on IPList");
        }

        // Any failure, including an exception while decoding or matching, ends the whole process
        // here.
        if (verified == false) {
            System.out.println("User could not verified. Terminating...");
            JOptionPane.showMessageDialog(null, "Please insert USB Dongle");
            System.exit(0);
        }
    }

    static public void KeepAlive(BufferedReader in, BufferedWriter out) {
        // The loop runs only for serial number -2. For any other value the method returns at once
        // without reading.
        boolean temp = (SELVINIAConst.getSerialNumber() == -2);
        while (temp) {
            String s = null;

            try {
                // At end of stream readLine returns null, so s.equals throws. The catch marks the
                // server as not found and leaves the loop, as it does for any I/O error.
                s = in.readLine();

                // Lines other than "ping" are read and ignored.
                if (s.equals("ping")) {
                    if (keepalive == false) {
                        out.write("dead" + "\n");
                        temp = false;
                    } else {
                        out.write("pong" + "\n");
                    }
                    out.flush();
                }

            } catch (Exception except) {
                OUNPPMAuthenticationClient.ServerFound = false;
                break;
            }
        }
    }

    static public String getIP() {
        InetAddress privateIP = null;
        String systemipaddress = "";
        try {
            URL url_name = new URL("https://ipinfo.io/ip");

            BufferedReader sc =
                    new BufferedReader(new InputStreamReader(url_name.openStream()));

            // reads public IP address
            systemipaddress = sc.readLine().trim();
        } catch (Exception e) {
            systemipaddress = "Cannot Execute Properly";
        }
        //Print Public IP
        System.out.println("Public IP Address: " + systemipaddress + "\n");

        try {
            // A failed local host lookup closes the main window and exits. Only the public address
            // is returned.
            privateIP = InetAddress.getLocalHost();
        } catch (Exception e) {
            System.out.println("Exception getting local host IP. Terminating...");
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Unable to identify local host IP. Terminating...");
            SELVINIAApp.getSELVINIAView().getFrame().dispatchEvent(new WindowEvent(SELVINIAApp.getSELVINIAView().getFrame(), WindowEvent.WINDOW_CLOSING));
            System.exit(0);
        }
        String IP = systemipaddress;
        return IP;
    }

    static public boolean needAsyncHardwareDonglePoller() {
        // no poller thread is needed when the serial number is -2
        if (SELVINIAConst.getSerialNumber() == -2) {
            return false;
        }
        return true;
    }

    static public boolean isValidIPAddress(String reg, BufferedReader in, BufferedWriter out) {
        String IP = "";
        Scanner scanner = new Scanner(reg);

        // Each line of the list is compiled as a regular expression and must match the whole
        // address, since matches is used rather than find. A "." in a line therefore matches any
        // character. The public address is looked up again for every line.
        while (scanner.hasNextLine()) {
            IP = scanner.nextLine();

            Pattern p = Pattern.compile(IP);
            String ip = getIP();
            System.out.println("\n\n\n\nIP is: " + ip);
            if (ip == null) {
                return false;
            }
            Matcher m = p.matcher(ip);
            System.out.println("Boolean for IP match: " + m.matches());
            if (m.matches()) {

                try {
                    // The text written back is the list line whose pattern matched, not the
                    // looked-up address.
                    out.write(IP + "\n"); // sends back to server the valid IP the user's computer has
                    out.flush();
                    String FullCheck = in.readLine();
                    // Only "true" returns success. After "false" the window is closed and
                    // keepalive cleared, yet scanning goes on with the next line. Any other reply
                    // also just continues.
                    if (FullCheck.equals("true")) {
                        return m.matches();
                    } else if (FullCheck.equals("false")) {

                        JOptionPane.showMessageDialog(null, "No more product licenses to grant. Please try again later or close an instance currently running.");

                        clientSocketExited = true;
                        //sends an exit event to close the window
                        SELVINIAApp.getSELVINIAView().getFrame().dispatchEvent(new WindowEvent(SELVINIAApp.getSELVINIAView().getFrame(), WindowEvent.WINDOW_CLOSING));
                        keepalive = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Tell the server that no listed address matched.
        try {
            // Reached when no line led to a "true" reply. Write errors here are ignored and false
            // is returned.
            out.write("No Connection\n");
            out.flush();
        } catch (Exception e) {
        }
        return false;
    }

    public static class ConnectionLostPopup implements Runnable {

        @Override
        public void run() {
            boolean exit = false;

            // Nothing in the loop sets exit, so dialogs keep reappearing until another thread
            // clears clientSocketExited or the user exits. Closing a dialog, or a failed save,
            // also just repeats the loop.
            while (!exit && clientSocketExited) {
                // FirstConnection chooses between the lost-connection dialog and the dongle
                // prompt.
                if (FirstConnection) {
                    String[] options = {"Save and Exit", "Exit Without Saving"};
                    int selected = JOptionPane.showOptionDialog(null, "Connection lost, Trying to Reconnect. Would you like to Save and Exit?\nThis popup will disappear if connection is regained.", "No Connection", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                    // The dialog returns the index of the chosen option, so YES_OPTION is "Save
                    // and Exit" and NO_OPTION is the second choice.
                    if (selected == JOptionPane.YES_OPTION) {
                        boolean saved = SELVINIAApp.getSELVINIAView().saveModel();
                        if (saved) {
                            SELVINIAApp.getSELVINIAView().getFrame().dispatchEvent(new WindowEvent(SELVINIAApp.getSELVINIAView().getFrame(), WindowEvent.WINDOW_CLOSING));
                            System.exit(0);
                        }
                    } else if (selected == JOptionPane.NO_OPTION) {
                        int confirm = JOptionPane.showConfirmDialog(null, "Are you sure you wish to exit without saving?");
                        if (confirm == JOptionPane.YES_OPTION) {
                            SELVINIAApp.getSELVINIAView().getFrame().dispatchEvent(new WindowEvent(SELVINIAApp.getSELVINIAView().getFrame(), WindowEvent.WINDOW_CLOSING));
                            System.exit(0);
                        }
                    }

                } else {
                    String[] options = {"Ok", "Exit"};
                    int selected = JOptionPane.showOptionDialog(null, "Please insert USB dongle", "No USB Dongle detected", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                    if (selected == JOptionPane.NO_OPTION) {
                        SELVINIAApp.getSELVINIAView().getFrame().dispatchEvent(new WindowEvent(SELVINIAApp.getSELVINIAView().getFrame(), WindowEvent.WINDOW_CLOSING));
                        System.exit(0);
                    }
                }
            }
        }

    }
    
    public static Thread makeNewPopup(){
         // The thread is returned unstarted, and the caller must start it.
         return new Thread(new ConnectionLostPopup());
    }
}
