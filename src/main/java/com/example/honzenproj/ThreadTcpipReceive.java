/*
 * Reads the remote stream while isRemoteLinked and parses frames made of two 0xA5 sync bytes, a
 * two-byte big-endian length, a command byte and that many data bytes. Parser state lives in
 * m_rcvDSFRAME and persists across reads, so a frame may span several reads. A finished frame with
 * command 1 is forwarded to the BLE service in chunks of at most 16 bytes, after a debug line
 * chosen by its second data byte. End of stream or an IOException clears isRemoteLinked, after
 * which the loop only sleeps until the flag is set again.
 */
package com.example.honzenproj;

public class ThreadTcpipReceive extends Thread {
    /**
     * Counts reads that returned data; it is shown in the debug line.
     */
    int count=0;
    private MyApp app=null;
    private volatile boolean isRun=true;

    /**
     * Read buffer, so one read takes at most 4000 bytes.
     */
    protected byte[] buffer;
    private TcpReceiveFrame m_rcvDSFRAME;

    /**
     * Sync byte; a frame starts after two of these in a row.
     */
    private byte MYCLIENTSYNCCODE=(byte) 0xA5;
    /**
     * Parser phases stored in unchtask: 1 reads the length, 2 the command, 3 the data.
     */
    private byte MYTASKLENGTH=1;
    private byte MYTASKCOMMAND=2;
    private byte MYTASKDATA=3;


    /**
     * Allocates the read buffer and a fresh parser state for each thread instance.
     */
    public ThreadTcpipReceive(MyApp app_) {
        app=app_;
        buffer=new byte[4000];
        m_rcvDSFRAME=new TcpReceiveFrame();
    }

    public void setStopState()
    {
        isRun=false;
    }

    public void run()
    {
        byte unchnew;

        while(isRun)
        {
            try {

                if(app.isRemoteLinked)
                {
                    // Blocks until data, end of stream (-1) or an error arrives; isRun is not
                    // checked while blocked.
                    int ingLen=app.dataInputStream.read(buffer);
                    if(ingLen>0){
                        count++;
                        for (int dw=0;dw<ingLen;dw++){
                            unchnew=buffer[dw];
                            if (m_rcvDSFRAME.bsync == false)
                            {
                                // Needs both this byte and the previous one to be 0xA5, so a lone
                                // 0xA5 among other bytes does not start a frame.
                                if ((m_rcvDSFRAME.uclastbyte == MYCLIENTSYNCCODE) && (unchnew == MYCLIENTSYNCCODE))
                                {
                                    m_rcvDSFRAME.bsync =true;
                                    m_rcvDSFRAME.unshlen=0;
                                    m_rcvDSFRAME.unchCommand=0;
                                    m_rcvDSFRAME.unchtask=MYTASKLENGTH;
                                    m_rcvDSFRAME.unshwilllen=2;
                                }
                            }
                            else
                            {
                                if (m_rcvDSFRAME.unshwilllen > 0)
                                {
                                    if (m_rcvDSFRAME.unchtask == MYTASKLENGTH)
                                    {
                                        // High byte first: 0x01 then 0x20 give 0x0120 = 288. The
                                        // shift is done in a short, so a high byte of 0x80 or more
                                        // gives a negative length, which is clamped later.
                                        if (m_rcvDSFRAME.unshwilllen == 2)
                                        {
                                            m_rcvDSFRAME.unshlen = (short) (unchnew & 0xFF);
                                            m_rcvDSFRAME.unshlen = (short) (m_rcvDSFRAME.unshlen << 8);

                                            m_rcvDSFRAME.unshwilllen = 1;

                                        }
                                        else if (m_rcvDSFRAME.unshwilllen == 1)
                                        {
                                            m_rcvDSFRAME.unshlen += (unchnew & 0xFF);
                                            m_rcvDSFRAME.unchtask = MYTASKCOMMAND;
                                            // Stays 1 so that the next byte enters the >0 branch
                                            // and is read as the command.
                                            m_rcvDSFRAME.unshwilllen = 1;

                                        }
                                    }
                                    else if (m_rcvDSFRAME.unchtask == MYTASKCOMMAND)
                                    {
                                        m_rcvDSFRAME.unchCommand = unchnew;
                                        m_rcvDSFRAME.unchtask = MYTASKDATA;

                                        // Negative or over-2000 lengths become 2000, keeping data
                                        // indexes within 0 to 1999.
                                        if (m_rcvDSFRAME.unshlen < 0 || m_rcvDSFRAME.unshlen > 2000) {
                                            m_rcvDSFRAME.unshlen = 2000;
                                        }

                                        // A length of 0 leaves nothing to read, so the frame
                                        // completes on the command byte itself.
                                        m_rcvDSFRAME.unshwilllen = m_rcvDSFRAME.unshlen;

                                    }
                                    else if (m_rcvDSFRAME.unchtask == MYTASKDATA)
                                    {
                                        // The index runs from 0 up to unshlen-1 as unshwilllen
                                        // counts down.
                                        m_rcvDSFRAME.unchdata[m_rcvDSFRAME.unshlen-m_rcvDSFRAME.unshwilllen] = unchnew;
                                        m_rcvDSFRAME.unshwilllen--;

                                    }
                                }

                                // Checked after every byte, including right after the command
                                // byte.
                                if (m_rcvDSFRAME.unshwilllen == 0)
                                {
                                    if (m_rcvDSFRAME.unchCommand == 1)//从远程接收到数据
                                    {
                                        if ((app.m_cur_connect_ble_device!=null))
                                        {
                                            // Only picks the debug text; every command-1 frame is
                                            // forwarded regardless of this byte, and ingLen is the
                                            // size of this read, not of the frame.
                                            if (m_rcvDSFRAME.unchdata[1]==0x11){
                                                app.m_debug.clear();
                                                app.m_debug.add("发送数据"+ingLen+"---"+count);
                                            }else if(m_rcvDSFRAME.unchdata[1]==0x22){
                                                app.m_debug.clear();
                                                app.m_debug.add("读取数据"+ingLen+"---"+count);
                                            }else if(m_rcvDSFRAME.unchdata[1]==0x33){
                                                app.m_debug.clear();
                                                app.m_debug.add("写入数据"+ingLen+"---"+count);
                                            }else if(m_rcvDSFRAME.unchdata[1]==(byte) 0xcc){
                                                app.m_debug.clear();
                                                app.m_debug.add("油量map发送"+ingLen+"---"+count);
                                            }else if(m_rcvDSFRAME.unchdata[1]==(byte) 0xee){
                                                app.m_debug.clear();
                                                app.m_debug.add("油量map回读"+ingLen+"---"+count);
                                            }else if(m_rcvDSFRAME.unchdata[1]==(byte) 0xDD){
                                                app.m_debug.clear();
                                                app.m_debug.add("油量map写入"+ingLen+"---"+count);
                                            }else if(m_rcvDSFRAME.unchdata[1]==(byte) 0x99){
                                                app.m_debug.clear();
                                                app.m_debug.add("点火map发送"+ingLen+"---"+count);
                                            }else if(m_rcvDSFRAME.unchdata[1]==(byte) 0xbb){
                                                app.m_debug.clear();
                                                app.m_debug.add("点火map回读"+ingLen+"---"+count);
                                            }else if(m_rcvDSFRAME.unchdata[1]==(byte) 0xAA){
                                                app.m_debug.clear();
                                                app.m_debug.add("点火map写入"+ingLen+"---"+count);
                                            }
                                            byte[] send=new byte[16];

                                            // forward the payload to the BLE device in 16-byte chunks
                                            int unit=m_rcvDSFRAME.unshlen/16;
                                            // Example: 37 bytes give unit 2 and shenyu 5, so two
                                            // 16-byte writes are followed by one 5-byte write,
                                            // each with a 30 ms pause after it.
                                            int shenyu=m_rcvDSFRAME.unshlen%16;
                                            if(unit>0){
                                                for (int i=0;i<unit;i++){
                                                    for (int j=0;j<16;j++){
                                                        send[j]=m_rcvDSFRAME.unchdata[i*16+j];
                                                    }
                                                    app.mBluetoothLeService.WriteValue(send,16);
                                                    sleep(30);
                                                }
                                            }
                                            if(shenyu>0){
                                                for (int j=0;j<shenyu;j++){
                                                    send[j]=m_rcvDSFRAME.unchdata[unit*16+j];
                                                }
                                                // Reuses the 16-byte send buffer and passes shenyu
                                                // as the count.
                                                app.mBluetoothLeService.WriteValue(send,shenyu);
                                                sleep(30);
                                            }
                                        }
                                    }

                                    m_rcvDSFRAME.bsync =false;
                                    // Zeroing the byte that becomes uclastbyte means a trailing
                                    // 0xA5 in this frame cannot pair with the first byte of the
                                    // next frame as a sync.
                                    unchnew=0;
                                }
                            }

                            m_rcvDSFRAME.uclastbyte =unchnew;
                        }
                    }else{
                        if(ingLen<0) app.isRemoteLinked=false; // the server closed the link

                        sleep(1);
                    }
                    sleep(1);
                }
                else{

                    // When not linked, the loop idles 10 ms between checks of the flag.
                    sleep(10);
                }

            } catch (Exception e) {
                if(e instanceof java.io.IOException) app.isRemoteLinked=false; // the read failed: the link is gone
                m_rcvDSFRAME.bsync =false; // the next frame starts from its sync bytes
                e.printStackTrace();
            }
        }
    }
}
