/*
 * Keeps a fixed-size circular queue of bytes. in is the next write slot and out the next read
 * slot; both wrap to 0 at end, and DataSize counts the stored bytes. A full buffer rejects a new
 * byte with false. Reading when empty returns 0, which looks like a stored zero, so check Size
 * first.
 */
package com.example.honzenproj;

public class DataBuf {
    public int bufSize;
    public int in,out,end;
    public int DataSize;
    public byte[] buf;

    public DataBuf(int size){
        buf=new byte[size];
        bufSize=size;
        end=size;
        in=0;out=0;
        DataSize=0;
    }

    public void Reset(){
        in=0;out=0;
        DataSize=0;
    }

    public boolean DataIn(byte data){
        if(DataSize==bufSize){
            return false;
        }
        buf[in++]=data;
        if(in==end){in=0;}
        ++DataSize;
        return true;
    }

    public byte DataOut(){
        byte data;
        if(DataSize==0){
            return 0;
        }
        data=buf[out++];
        if(out==end){
            out=0;
        }
        --DataSize;
        return data;
    }

    public int Size(){
        return DataSize;
    }
}
