package selvinia;

public class Version {

   /**
    * The version text that the licence client sends to the authentication server.
    */
   public static String getFileVersionInfo() {
      return "SELVINIA Version: 1.0";
   }
}
