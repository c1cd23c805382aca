package selvinia.SELVINIAConst;

/**
 * Handed to OUNPPMAuthenticationClient by the application that starts it.
 */
public interface IFaceOUNPPMAuthenticationClientCallback {
}
