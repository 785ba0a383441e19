/*
 * Background loop that writes one prepared frame to the BLE service each time m_TxEvent is
 * signalled, then waits for the receive thread's m_Rx2TxEvent and reports 2 (signalled) or 3
 * (timed out) through m_ResFromSendThread and m_SendFuncEvent.
 */
package com.example.honzenproj;

public class ThreadBleSend extends Thread {

    private MyApp app=null;
    private volatile boolean isRun=true;


    public ThreadBleSend(MyApp app_) {
        app=app_;
    }

    public void setStopState()
    {
        isRun=false;
    }







    public void run()
    {
        int CrmWaitTime=4*1000;//默认延时4s
        app.m_ble_com_api.m_TxEvent.resetEvent();
        while(isRun)
        {
            if (true == app.m_ble_com_api.m_TxEvent.waitEvent(1)){
                // Without a service or a device the write is skipped, but the wait still runs.
                if (app.mBluetoothLeService!=null&&app.m_cur_connect_ble_device!=null) {
                    app.mBluetoothLeService.WriteValue(app.m_ble_com_api.m_sendObj.m_Data, app.m_ble_com_api.m_sendObj.m_DataBytes);
                }

                app.m_ble_com_api.m_Rx2TxEvent.resetEvent();
                boolean status=app.m_ble_com_api.m_Rx2TxEvent.waitEvent(CrmWaitTime);

                if (true == status){
                    app.m_ble_com_api.m_ResFromSendThread =2;
                }
                else{
                    app.m_ble_com_api.m_ResFromSendThread =3;
                }
                app.m_ble_com_api.m_SendFuncEvent.setEvent();
            }
        }
    }
}
