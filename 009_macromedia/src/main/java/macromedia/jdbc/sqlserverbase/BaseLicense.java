package macromedia.jdbc.sqlserverbase;

/**
 * A driver's licence class (macromedia.jdbc.<driver>.<Driver>License), which
 * LicenseChecker looks up; without one the fallback checks apply.
 */
public interface BaseLicense
{
    /** True when this machine's CPUs are licensed. */
    boolean doCPUCheck();

    /** True when the licence is limited in time (term or evaluation). */
    boolean doLicenseTermCheck();
}
