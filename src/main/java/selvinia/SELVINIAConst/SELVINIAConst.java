package selvinia.SELVINIAConst;

public class SELVINIAConst {

   /**
    * The serial number of the attached USB dongle, read from the system property
    * selvinia.dongleSerial; -2 when no dongle is attached (IP licence).
    */
   public static int getSerialNumber() {
      return Integer.getInteger("selvinia.dongleSerial", -2);
   }
}
