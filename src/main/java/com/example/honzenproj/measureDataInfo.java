/*
 * Holds a measurement's name, unit, current value and optional limits, all public. The
 * three-argument constructor leaves fMin and fMax at their default of 0.
 */
package com.example.honzenproj;

public class measureDataInfo {
    public String strName;
    public String strUnit;
    public float fValue;
    public float fMax;
    public float fMin;
    public measureDataInfo(String aName,String aunit,float aValue){
        strName=aName;
        strUnit=aunit;
        fValue=aValue;
    }

    public measureDataInfo(String aName,String aunit,float avalue,float amin,float amax){
        strName=aName;
        strUnit=aunit;
        fValue=avalue;
        fMin=amin;
        fMax=amax;
    }
}
