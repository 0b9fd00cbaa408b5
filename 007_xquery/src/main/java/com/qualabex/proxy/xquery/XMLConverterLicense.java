/*
 * Answers converter license callbacks from a space-separated list of numeric feature IDs given at
 * construction.
 */
package com.qualabex.proxy.xquery;

import com.qualabex.xmlconverter.LicenseCallback;

import java.util.Arrays;

public class XMLConverterLicense implements LicenseCallback
{
    private String[] mLicenses = null;
    
    public XMLConverterLicense(String features)
    {
        String tmp[] = features.split(" ");
        mLicenses = Arrays.copyOf(tmp, tmp.length);
    }
    
    @Override
    public boolean cpuViolation(int featureID, int licensedCPUCount, int actualCPUCount)
    {
        // Returns true whatever the feature and CPU counts are.
        return true;
    }

    @Override
    public boolean isAuthorized(int featureID)
    {
        String featureAsString = Integer.toString(featureID);
        // A feature is authorized only when its decimal form exactly equals one list entry, so the
        // list "12 40" authorizes 40 but not 4.
        for(int i = 0; i < mLicenses.length; ++i) {
            if(featureAsString.equals(mLicenses[i])) {                
                return true;                
            }
        }
        return false;
    }
}
