/*
 * Runs a background loop that drains the bytes waiting in receiveBuf and parses them into
 * checksummed frames. Each batch is copied out under m_RxObjCritical and parsed after the lock is
 * released. Parser state lives in m_ble_com_api.m_receiObj, so a frame split across batches still
 * completes. A frame is a type byte, a length byte, length+1 data bytes and an XOR byte. Frames of
 * type -9 or -10 wake the send thread through m_Rx2TxEvent and then block on m_RxWaitEvent, while
 * type -3 frames are decoded into the app's measurement and diagnosis lists and announced through
 * m_RxEcuStateEvent.
 */
package com.example.honzenproj;

public class ThreadBleReceive extends Thread {

    private MyApp app=null;
    /**
     * Volatile so that a setStopState call from another thread is seen by the loop without
     * locking.
     */
    private volatile boolean isRun=true;

    /**
     * Count of bytes taken in the current batch, capped at the 10240-byte size of rev_data.
     */
    int  bufremsize=0;

    public ThreadBleReceive(MyApp app_) {
        app=app_;
    }

    /**
     * Only asks the loop to end: it stops at its next check of isRun, which comes after the
     * current event wait and after any blocking wait on m_RxWaitEvent.
     */
    public void setStopState()
    {
        isRun=false;
    }


    public void run()
    {
        byte b_;
        byte[] rev_data=new byte[10240];

        int  i;


        // Clears any signal raised before the loop starts, so only new signals start a pass.
        app.m_ble_com_api.m_RxEvent.resetEvent();

        while(isRun)
        {
            // Polls with a timeout of 1 so isRun is rechecked even when no data arrives; a false
            // return skips the pass.
            if (true == app.m_ble_com_api.m_RxEvent.waitEvent(1)){

                app.m_ble_com_api.m_RxObjCritical.lock();

                // Takes at most 10240 bytes per pass; anything beyond that stays in receiveBuf
                // until a later pass.
                bufremsize = app.m_ble_com_api.receiveBuf.Size();
                if (bufremsize > rev_data.length) {
                    bufremsize = rev_data.length;
                }
                for(i=0;i<bufremsize;i++)
                {
                    rev_data[i] = app.m_ble_com_api.receiveBuf.DataOut();
                }

                // Parsing happens after unlock, so other users of m_RxObjCritical are not held up
                // while frames are handled, including during the blocking waits below.
                app.m_ble_com_api.m_RxObjCritical.unlock();

                for(i=0;i<bufremsize;i++)
                {
                    b_=rev_data[i];
                    int hopelen;
                    int acultlen;

                    // State 0 hunts for a header: the previous byte must be a known type and this
                    // byte must equal that type's fixed length, so a type byte followed by a wrong
                    // length is ignored.
                    if (app.m_ble_com_api.m_receiObj.syncFlag == 0) {
                        // frame type byte followed by the length byte
                        if ((app.m_ble_com_api.m_receiObj.preDataByte == -9) ||
                                (app.m_ble_com_api.m_receiObj.preDataByte == -10) ||
                                (app.m_ble_com_api.m_receiObj.preDataByte == -3))
                        {
                            // Expected length per type: -9 (0xF7) needs 1, -10 (0xF6) needs 14 and
                            // -3 (0xFD) needs 41.
                            hopelen=0;

                            if (app.m_ble_com_api.m_receiObj.preDataByte == -9)
                            {
                                hopelen=1;
                            }
                            else if (app.m_ble_com_api.m_receiObj.preDataByte == -10)
                            {
                                hopelen=14;
                            }
                            else if (app.m_ble_com_api.m_receiObj.preDataByte == -3)
                            {
                                hopelen=41;
                            }

                            // Masks to 0..255 so that a length byte of 0x29 compares as 41.
                            acultlen = (int)b_&0x00ff;

                            // On a match the parser enters state 2 and remembers the type; on a
                            // mismatch it stays in state 0, and this byte becomes the candidate
                            // type for the next one.
                            if (acultlen == hopelen)
                            {
                                /*长度正确*/
                                app.m_ble_com_api.m_receiObj.syncFlag=2;
                                app.m_ble_com_api.m_receiObj.dataByteLength = acultlen;
                                app.m_ble_com_api.m_receiObj.lengthHasRead = 0;
                                app.m_ble_com_api.m_receiObj.frameType = app.m_ble_com_api.m_receiObj.preDataByte;
                            }
                        }
                    }
                    else if (app.m_ble_com_api.m_receiObj.syncFlag == 2) {

                        // State 2 stores data from index 0 and collects dataByteLength+1 bytes,
                        // one more than the length byte says, so a length-41 status frame fills
                        // m_Data[0] to m_Data[40].
                        app.m_ble_com_api.m_receiObj.m_Data[app.m_ble_com_api.m_receiObj.lengthHasRead] = b_;
                        app.m_ble_com_api.m_receiObj.lengthHasRead++;

                        if (app.m_ble_com_api.m_receiObj.lengthHasRead == app.m_ble_com_api.m_receiObj.dataByteLength+1){
                            app.m_ble_com_api.m_receiObj.syncFlag = 3;
                        }
                    }
                    else if (app.m_ble_com_api.m_receiObj.syncFlag == 3) {
                        // State 3 takes this byte as the checksum and returns to state 0 before
                        // checking, so a failed check simply drops the frame.
                        app.m_ble_com_api.m_receiObj.syncFlag = 0;
                        app.m_ble_com_api.m_receiObj.xorCode = b_;



                        /*校验*/
                        byte acu_xorCode=0;
                        int wi;

                        // The XOR covers the type, the length and all dataByteLength+1 data bytes;
                        // type 0xF7, length 1 and data 0x10 0x20 give 0xF7^0x01^0x10^0x20 = 0xC6.
                        acu_xorCode = (byte) (acu_xorCode ^ app.m_ble_com_api.m_receiObj.frameType);

                        acu_xorCode = (byte)(acu_xorCode ^ app.m_ble_com_api.m_receiObj.dataByteLength);

                        for (wi=0;wi<=app.m_ble_com_api.m_receiObj.dataByteLength;wi++){

                            acu_xorCode = (byte)(acu_xorCode ^ app.m_ble_com_api.m_receiObj.m_Data[wi]);
                        }

                        if (acu_xorCode == app.m_ble_com_api.m_receiObj.xorCode)
                        {


                            /*校验正确处理数据*/

                            if (app.m_ble_com_api.m_receiObj.frameType == -9){
                                // Resets m_RxWaitEvent first so the wait below needs a fresh
                                // signal, then wakes the send thread waiting on m_Rx2TxEvent;
                                // parsing then blocks with no timeout until other code sets
                                // m_RxWaitEvent.
                                app.m_ble_com_api.m_RxWaitEvent.resetEvent();
                                app.m_ble_com_api.m_Rx2TxEvent.setEvent();
                                app.m_ble_com_api.m_RxWaitEvent.waitEvent();

                            }
                            else if (app.m_ble_com_api.m_receiObj.frameType == -10) {

                                // Same hand-off as type -9.
                                app.m_ble_com_api.m_RxWaitEvent.resetEvent();
                                app.m_ble_com_api.m_Rx2TxEvent.setEvent();
                                app.m_ble_com_api.m_RxWaitEvent.waitEvent();

                            }
                            else if (app.m_ble_com_api.m_receiObj.frameType == -3) {

                                // Counts the status frame and decodes m_Data into the shared lists
                                // before signalling m_RxEcuStateEvent, so waiters see values that
                                // are already written.
                                app.u32HeartCount++;
                                recECUParamStateHandle();
                                app.m_RxEcuStateEvent.setEvent();

                            }
                        }
                    }

                    // Updated for every byte in every state and kept in m_receiObj across batches,
                    // so the header test always sees the byte just before.
                    app.m_ble_com_api.m_receiObj.preDataByte=b_;
                }
            }
        }
    }



    /**
     * Decodes a validated status frame from m_Data[0..40]; 16-bit values are little-endian, with
     * the low byte at the lower index, and each goes to a fixed slot with its own scale. The lists
     * must already hold 10 measurement entries and 32 entries in each diagnosis list.
     */
    private void recECUParamStateHandle()
    {
        int  ithvalue;
        byte   ltChbytvalue;
        byte   mtChbytvalue;
        float tt;

        ltChbytvalue=app.m_ble_com_api.m_receiObj.m_Data[0];
        mtChbytvalue=app.m_ble_com_api.m_receiObj.m_Data[1];
        // Example: m_Data[0]=0x34 and m_Data[1]=0x12 give 0x1234 = 4660, which is stored unscaled
        // in slot 0.
        ithvalue = ((mtChbytvalue&0x00FF)<<8)|((ltChbytvalue&0x00FF)<<0);
        ithvalue=ithvalue&0xffff;
        Integer iValue=new Integer(ithvalue);
        tt =iValue.floatValue();  //转换为float
        app.m_arrayList_meas.get(0).fValue=tt;


        ltChbytvalue=app.m_ble_com_api.m_receiObj.m_Data[2];
        mtChbytvalue=app.m_ble_com_api.m_receiObj.m_Data[3];
        ithvalue = ((mtChbytvalue&0x00FF)<<8)|((ltChbytvalue&0x00FF)<<0);
        ithvalue=ithvalue&0xffff;
        iValue = new Integer(ithvalue);
        tt =iValue.floatValue();
        // Scaled by 1/10: the bytes 0xE8 0x03 are 1000 raw, so slot 1 gets 100.0.
        app.m_arrayList_meas.get(1).fValue=tt/10;

        ithvalue = app.m_ble_com_api.m_receiObj.m_Data[4] & 0x00FF;
        iValue =new Integer(ithvalue);
        tt =iValue.floatValue();
        // A single byte with an offset: raw 100 gives 100/4-15 = 10.0, and the full range is -15
        // to 48.75.
        app.m_arrayList_meas.get(3).fValue=(tt/4)-15;

        ithvalue = app.m_ble_com_api.m_receiObj.m_Data[9] & 0x00FF;
        iValue =new Integer(ithvalue);
        tt =iValue.floatValue();
        // A single byte from m_Data[9] scaled by 1/10 into slot 7.
        app.m_arrayList_meas.get(7).fValue=tt/10;

        // Bytes 12-13, 14-15 and 16-17 go unscaled to slots 8, 9 and 5.
        ltChbytvalue=app.m_ble_com_api.m_receiObj.m_Data[12];
        mtChbytvalue=app.m_ble_com_api.m_receiObj.m_Data[13];
        ithvalue = ((mtChbytvalue&0x00FF)<<8)|((ltChbytvalue&0x00FF)<<0);
        ithvalue=ithvalue&0xffff;
        iValue =new Integer(ithvalue);
        tt =iValue.floatValue();
        app.m_arrayList_meas.get(8).fValue=tt;

        ltChbytvalue=app.m_ble_com_api.m_receiObj.m_Data[14];
        mtChbytvalue=app.m_ble_com_api.m_receiObj.m_Data[15];
        ithvalue = ((mtChbytvalue&0x00FF)<<8)|((ltChbytvalue&0x00FF)<<0);
        ithvalue=ithvalue&0xffff;
        iValue =new Integer(ithvalue);
        tt =iValue.floatValue();
        app.m_arrayList_meas.get(9).fValue=tt;

        ltChbytvalue=app.m_ble_com_api.m_receiObj.m_Data[16];
        mtChbytvalue=app.m_ble_com_api.m_receiObj.m_Data[17];
        ithvalue = ((mtChbytvalue&0x00FF)<<8)|((ltChbytvalue&0x00FF)<<0);
        ithvalue=ithvalue&0xffff;
        iValue =new Integer(ithvalue);
        tt =iValue.floatValue();
        app.m_arrayList_meas.get(5).fValue=tt;

        ltChbytvalue=app.m_ble_com_api.m_receiObj.m_Data[7];
        mtChbytvalue=app.m_ble_com_api.m_receiObj.m_Data[8];
        ithvalue = ((mtChbytvalue&0x00FF)<<8)|((ltChbytvalue&0x00FF)<<0);
        ithvalue=ithvalue&0xffff;
        iValue =new Integer(ithvalue);
        tt =iValue.floatValue();
        // Scaled by 1/16: raw 0x0640 = 1600 gives 100.0 in slot 2.
        app.m_arrayList_meas.get(2).fValue=tt/16;

        ithvalue = app.m_ble_com_api.m_receiObj.m_Data[23] & 0x00FF;
        iValue =new Integer(ithvalue);
        tt =iValue.floatValue();
        // Scaled by 5: raw 20 gives 100.0 in slot 6.
        app.m_arrayList_meas.get(6).fValue=tt*5;

        ltChbytvalue=app.m_ble_com_api.m_receiObj.m_Data[27];
        mtChbytvalue=app.m_ble_com_api.m_receiObj.m_Data[28];
        ithvalue = ((mtChbytvalue&0x00FF)<<8)|((ltChbytvalue&0x00FF)<<0);
        ithvalue=ithvalue&0xffff;
        iValue =new Integer(ithvalue);
        tt =iValue.floatValue();
        // Scaled by 1/100: raw 0x2710 = 10000 gives 100.0 in slot 4.
        app.m_arrayList_meas.get(4).fValue=tt/100;


        // Bytes 29 to 32 are flag masks: bit ixx of byte 29+k sets m_arrayList_diag entry 8*k+ixx
        // to the yes or no string, so bit 3 of byte 30 controls entry 11.
        ithvalue = app.m_ble_com_api.m_receiObj.m_Data[29] & 0x00FF;
        int ixx;
        for (ixx=0;ixx<=7;ixx++ )
        {
            if (((ithvalue >> ixx) & 0x01) == 0x01)
            {
                app.m_arrayList_diag.get(ixx).strState = app.getString(R.string.yes);
            }
            else
            {
                app.m_arrayList_diag.get(ixx).strState = app.getString(R.string.no);
            }
        }

        ithvalue = app.m_ble_com_api.m_receiObj.m_Data[30] & 0x00FF;
        for (ixx=0;ixx<=7;ixx++ )
        {
            if (((ithvalue >> ixx) & 0x01) == 0x01)
            {
                app.m_arrayList_diag.get(ixx+8).strState = app.getString(R.string.yes);
            }
            else
            {
                app.m_arrayList_diag.get(ixx+8).strState = app.getString(R.string.no);
            }
        }

        ithvalue = app.m_ble_com_api.m_receiObj.m_Data[31] & 0x00FF;
        for (ixx=0;ixx<=7;ixx++ )
        {
            if (((ithvalue >> ixx) & 0x01) == 0x01)
            {
                app.m_arrayList_diag.get(ixx+16).strState = app.getString(R.string.yes);
            }
            else
            {
                app.m_arrayList_diag.get(ixx+16).strState = app.getString(R.string.no);
            }
        }

        ithvalue = app.m_ble_com_api.m_receiObj.m_Data[32] & 0x00FF;
        for (ixx=0;ixx<=7;ixx++ )
        {
            if (((ithvalue >> ixx) & 0x01) == 0x01)
            {
                app.m_arrayList_diag.get(ixx+24).strState = app.getString(R.string.yes);
            }
            else
            {
                app.m_arrayList_diag.get(ixx+24).strState = app.getString(R.string.no);
            }
        }

        // Bytes 33 to 36 fill m_arrayList_diag_history entries 0 to 31 in the same way.
        ithvalue = app.m_ble_com_api.m_receiObj.m_Data[33] & 0x00FF;
        for (ixx=0;ixx<=7;ixx++ )
        {
            if (((ithvalue >> ixx) & 0x01) == 0x01)
            {
                app.m_arrayList_diag_history.get(ixx).strState = app.getString(R.string.yes);
            }
            else
            {
                app.m_arrayList_diag_history.get(ixx).strState = app.getString(R.string.no);
            }
        }

        ithvalue = app.m_ble_com_api.m_receiObj.m_Data[34] & 0x00FF;
        for (ixx=0;ixx<=7;ixx++ )
        {
            if (((ithvalue >> ixx) & 0x01) == 0x01)
            {
                app.m_arrayList_diag_history.get(ixx+8).strState = app.getString(R.string.yes);
            }
            else
            {
                app.m_arrayList_diag_history.get(ixx+8).strState = app.getString(R.string.no);
            }
        }

        ithvalue = app.m_ble_com_api.m_receiObj.m_Data[35] & 0x00FF;
        for (ixx=0;ixx<=7;ixx++ )
        {
            if (((ithvalue >> ixx) & 0x01) == 0x01)
            {
                app.m_arrayList_diag_history.get(ixx+16).strState = app.getString(R.string.yes);
            }
            else
            {
                app.m_arrayList_diag_history.get(ixx+16).strState = app.getString(R.string.no);
            }
        }

        ithvalue = app.m_ble_com_api.m_receiObj.m_Data[36] & 0x00FF;
        for (ixx=0;ixx<=7;ixx++ )
        {
            if (((ithvalue >> ixx) & 0x01) == 0x01)
            {
                app.m_arrayList_diag_history.get(ixx+24).strState = app.getString(R.string.yes);
            }
            else
            {
                app.m_arrayList_diag_history.get(ixx+24).strState = app.getString(R.string.no);
            }
        }

        ltChbytvalue=app.m_ble_com_api.m_receiObj.m_Data[37];
        mtChbytvalue=app.m_ble_com_api.m_receiObj.m_Data[38];
        byte mtcChbytvalue=app.m_ble_com_api.m_receiObj.m_Data[39];
        byte mt3ChbytValue=app.m_ble_com_api.m_receiObj.m_Data[40];

        // Packs bytes 37 to 40 into one 32-bit word with byte 37 lowest: 0x78 0x56 0x34 0x12 give
        // 0x12345678.
        app.u32StateWord=	((ltChbytvalue)&0x00FF)|(((short)mtChbytvalue&0x00FF)<<8&0xffff)
                |(((short)mtcChbytvalue&0x00ff)<<16&0xffffff)
                |(((short)mt3ChbytValue&0xff)<<24&0xffffffff);

    }


}
