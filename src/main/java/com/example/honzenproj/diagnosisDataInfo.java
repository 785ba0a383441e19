/*
 * Holds a diagnosis name and its state text, both public and set directly.
 */
package com.example.honzenproj;

public class diagnosisDataInfo {
    public String strName;
    public String strState;

    public diagnosisDataInfo(String aName,String aState){
        strName=aName;
        strState=aState;
    }
}
