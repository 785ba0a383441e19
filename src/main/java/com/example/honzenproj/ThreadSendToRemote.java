/*
 * Every 200 ms, drains up to 200 bytes from receiveBufToRemote under the same m_RxObjCritical lock
 * used by the BLE receive thread and, while isRemoteLinked, sends them to the remote stream as one
 * framed packet.
 */
package com.example.honzenproj;

//发送给远程端的线程
public class ThreadSendToRemote extends Thread {

    private MyApp app=null;
    private volatile boolean isRun=true;

    int  bufremsize=0;

    public ThreadSendToRemote(MyApp app_) {
        app=app_;
    }

    public void setStopState()
    {
        isRun=false;
    }

    public void run()
    {
        int i;

        byte[] rev_data=new byte[10240];

        byte[] remote_data=new byte[10240];

        app.m_ble_com_api.m_RxEvent.resetEvent();

        while(isRun)
        {
            try {
                sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            {

                app.m_ble_com_api.m_RxObjCritical.lock();
                bufremsize = app.m_ble_com_api.receiveBufToRemote.Size();
                // Caps the batch at 200 bytes and leaves the rest for later passes; when not
                // linked, the drained bytes are discarded.
                if(bufremsize>=200){
                    bufremsize=200;
                }
                for(i=0;i<bufremsize;i++)
                {
                    rev_data[i] = app.m_ble_com_api.receiveBufToRemote.DataOut();
                }
                app.m_ble_com_api.m_RxObjCritical.unlock();

                if (app.isRemoteLinked)
                {
                    // Header is 0x5A 0x5A, a big-endian length, then 1: three bytes b0 b1 b2 go
                    // out as 5A 5A 00 03 01 b0 b1 b2, and an empty batch still sends the 5-byte
                    // header.
                    remote_data[0]=(byte)(0x005A);
                    remote_data[1]=(byte)(0x005A);
                    remote_data[2]=(byte)((bufremsize>>8)&0x00ff);
                    remote_data[3]=(byte)(bufremsize&0x00ff);;
                    remote_data[4]=(byte)(1);
                    for(i=0;i<bufremsize;i++){remote_data[5+i]=rev_data[i];}
                    try {
                        app.dataOutputStream.write(remote_data, 0, 5+bufremsize);
                        app.tiaoshi++;
                    } catch (Exception e) {
                          e.printStackTrace();
                    }
                }
            }
        }
    }
}
