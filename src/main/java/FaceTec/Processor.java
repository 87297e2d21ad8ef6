package FaceTec;

/**
 * A liveness session's processor, as RNFaceTecSDKModule keeps it: isSuccess tells whether the
 * app's server passed the face scan.
 */
public abstract class Processor {
    public abstract boolean isSuccess();
}
