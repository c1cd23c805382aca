package selvinia.SELVINIAConst;

import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.la4j.Vector;

/**
 * The decoded black list sent by the authentication server, one "Key: value" line each:
 * ServerTimeNow and ClientTimeNow (in OUNPPMAuthenticationClient.DATE_FORMAT), Hyperpoint
 * (comma-separated numbers) and BlackList (comma-separated dongle IDs).
 */
public class OUNPPMClientAuthenticationInfo {

   // How long a black list stays in force after the server sent it.
   protected static final long GRACE_PERIOD_MSEC = 30L * 24 * 60 * 60 * 1000;

   private Date serverTS;
   private Date clientTS;
   private Vector hyperpoint;
   private Set<String> blackList = new HashSet<String>();

   public OUNPPMClientAuthenticationInfo(String list) throws ParseException {
      for (String line : list.split("\n")) {
         int colon = line.indexOf(": ");
         if (colon < 0) continue;
         String key = line.substring(0, colon).trim();
         String value = line.substring(colon + 2).trim();
         if (key.equals("ServerTimeNow")) {
            serverTS = OUNPPMAuthenticationClient.DATE_FORMAT.parse(value);
         } else if (key.equals("ClientTimeNow")) {
            clientTS = OUNPPMAuthenticationClient.DATE_FORMAT.parse(value);
         } else if (key.equals("Hyperpoint")) {
            hyperpoint = Vector.fromCSV(value);
         } else if (key.equals("BlackList")) {
            for (String id : value.split(",")) {
               blackList.add(id.trim());
            }
         }
      }
   }

   public Date getServerTS() {
      return serverTS;
   }

   // The client's time minus the server's time.
   public long getTimeOffsetMSec() {
      return clientTS.getTime() - serverTS.getTime();
   }

   public String getClientTStoString() {
      return OUNPPMAuthenticationClient.getTimeFromDate(clientTS);
   }

   public String getServerTStoString() {
      return OUNPPMAuthenticationClient.getTimeFromDate(serverTS);
   }

   public boolean containsID(long id) {
      return blackList.contains(String.valueOf(id));
   }

   public int getDongleID() {
      return SELVINIAConst.getSerialNumber();
   }

   public boolean isWithinGracePeriod() {
      return new Date().getTime() - serverTS.getTime() <= GRACE_PERIOD_MSEC;
   }

   public Vector getHyperpoint() {
      return hyperpoint;
   }

   public void setHyperplanePt(Vector point) {
      hyperpoint = point;
   }
}
