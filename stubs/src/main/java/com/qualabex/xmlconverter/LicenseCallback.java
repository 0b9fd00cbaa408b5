package com.qualabex.xmlconverter;

/**
 * Stand-in for the XML converter library (see README), a licensed library: as a stand-in for its licence server it always refuses, so no conversion runs. The caller's own licence check, handed to unlock.
 */
public interface LicenseCallback
{
    boolean cpuViolation(int featureID, int licensedCPUCount, int actualCPUCount);

    boolean isAuthorized(int featureID);
}
