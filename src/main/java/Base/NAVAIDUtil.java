package Base;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class NAVAIDUtil {

   /**
    * Reads a whole text file.
    * @return the text, or null when the file cannot be read
    */
   public static String readASCIITextFile(String path) {
      try {
         return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Writes text to a file, replacing what was there.
    * @return true iff the text was written
    */
   public static boolean writeASCIITextFile(String path, String text) {
      try {
         Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Reads a whole file.
    * @return its bytes, or null when the file cannot be read
    */
   public static byte[] readBinaryFile(String path) {
      try {
         return Files.readAllBytes(Paths.get(path));
      } catch (Exception e) {
         return null;
      }
   }

   // Each character becomes two hex digits; convertHexToString is the inverse.
   public static String convertStringToHex(String str) {
      StringBuilder hex = new StringBuilder();
      for (char c : str.toCharArray()) {
         hex.append(String.format("%02x", (int) c));
      }
      return hex.toString();
   }

   public static String convertHexToString(String hex) {
      StringBuilder str = new StringBuilder();
      for (int i = 0; i + 1 < hex.length(); i += 2) {
         str.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
      }
      return str.toString();
   }
}
