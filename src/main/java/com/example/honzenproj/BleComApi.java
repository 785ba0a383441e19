/*
 * Each command method fills the shared m_sendObj, sets m_ResFromSendThread to 1, resets
 * m_SendFuncEvent, sets m_TxEvent and then blocks on m_SendFuncEvent until the send result is in.
 * If the result is 2, it compares the first reply byte in m_receiObj with LOCKRIGHT, sets
 * m_RxWaitEvent and only then releases m_TxObjCritical. The boolean command methods return true
 * only when both the send and the reply succeed. sendSyn checks only the send. sendPassWordCode
 * and getEcuState return 0, 1 for a wrong reply or 2 for a failed send. getEcuState also decodes
 * the reply into fields of the shared MyApp object, while sendAsyn writes straight to the
 * connected device without the lock or the send thread.
 */
package com.example.honzenproj;

/**
 * Builds command frames in m_sendObj and hands them to a send thread through events. Each frame is
 * a header byte, a command code, the payload, then one byte holding the XOR of every byte before
 * it. Command methods hold m_TxObjCritical from building the frame until the reply in m_receiObj
 * has been read, so no other command can overwrite the frame or its reply in between.
 */
public class BleComApi
{ 
	
	/**
	 * Command methods set this to 1 before asking for a send and read it once m_SendFuncEvent
	 * fires; only the value 2 counts as a sent frame, and any other value counts as a failed send.
	 */
	public byte m_ResFromSendThread;// 
	/**
	 * Command codes go in frame byte 1; several of them (CC_WRITE_CONTROL_A, CC_GET_LOCK_STATE,
	 * CC_CHECK_IMEI, CC_WRITE_PARAM) are also reused as the header value in byte 0.
	 */
	final byte CC_LOG_IN			= 0x10;
	final byte CC_LOG_OUT 	= 0x20;
	
	final byte CC_LOG_ORIGINAL = 0x30; // 更改登陆密码
	final byte CC_LOG_NEW 			= 0x40;
	final byte CC_PHONE_ORIGINAL = 0x50; // 更改手机密码
	final byte CC_PHONE_NEW 		= 0x60;
	final byte CC_MANAGER_ORIGINAL = 0x70; // 
	/**
	 * Java bytes are signed, so wire values of 0x80 and above are written as negatives: -0x80 goes
	 * out as 0x80, -0x70 as 0x90 and -0x0E as 0xF2.
	 */
	final byte CC_MANAGER_NEW 	= -0x80;
	final byte CC_MODIFY_LOCK_MODE = -0x70; // 设置为锁车模式
	final byte CC_CHECK_PHONE_CODE = -0x60;
	final byte CC_MODIFY_BIND_MODE = -0x50; // 设置为绑定模式
	final byte CC_SEND_IMEI  = -0x40;
	
	final byte CC_LOCK_COMMAND  = -0x30; // 锁车指令
	final byte CC_CHECK_USER = -0x20;
	final byte CC_CHECK_DEALER					= -0x10;
	final byte CC_CHECK_SUPPLIER 				= -0x0F;
	final byte CC_GET_LOCK_STATE 				= -0x0E; // 查询主机锁车状态, 绑定状态等
	final byte CC_CHECK_IMEI 						= -0x0D;
	final byte CC_CLEAR_HIS_FAULT 			= -0x0A; // 清除历史的故障
	final byte CC_WRITE_PARAM		= -0x09; // 修改转速和控制字B
	final byte CC_WRITE_CONTROL_A							= -0x08; // 修改控制字A
	/**
	 * CC_CHECK_CONNECT, FRAMEFLAG5 and LOCKWRONG all equal -0x07, and pairs such as FRAMEFLAG4 and
	 * LOCKRIGHT share -0x06, so a byte value alone does not show which constant it came from.
	 */
	final byte CC_CHECK_CONNECT					= -0x07;
	
	/**
	 * FRAMEFLAG1 is the header byte of the two IMEI frames built by sendPhoneIMEI and checkIMEI.
	 */
	final byte FRAMEFLAG1  	= -0x03;
	final byte FRAMEFLAG2  = -0x04;
	final byte FRAMEFLAG3  	= -0x05;
	final byte FRAMEFLAG4  	= -0x06;
	final byte FRAMEFLAG5  	= -0x07;
	final byte FRAMEFLAG6  	= -0x08;
	final byte FRAMETAIL 	= -0x01;
	final byte COMMANDHEAD 	= -0x02;
	
	
	final byte FRAMELOCK = -0x09;
	
	final byte FRAMELOCKSTATE = -0x0A;
	
	final byte REVSUCCEED  = -0x04;

	final byte SENDAGAIN  = -0x02;
	
	final byte READOK  = -0x03;
	final byte WRITEOK  = -0x05;
	/**
	 * LOCKRIGHT is the only value a reply's first byte is compared against; every other value,
	 * LOCKWRONG included, is handled as a wrong reply.
	 */
	final byte LOCKRIGHT  = -0x06;
	final byte LOCKWRONG  = -0x07;
	
	///////////////////////////////////////////////////////////////
	// 蓝牙客户端启用的全局类的引用
	
	private MyApp myapp;
	
	///////////////////////////////////////////////////////////////
	
	// 发送线程及其相关变量
	
	// 发送线程临界区
	Mutex m_TxObjCritical;
	Mutex m_RxObjCritical;

	// 发送线程有一额外的信号发生
	public Event m_TxEvent;
	/**
	 * m_TxEvent asks for a send, and m_SendFuncEvent carries the result back to the method waiting
	 * on it.
	 */
	public Event m_SendFuncEvent;
	public Event m_RxEvent;
	public Event m_Rx2TxEvent;
	public Event m_DisconnEvent;
	public Event m_ConnEvent;
	public Event m_GetServiceEvent;
	public Event m_findDeviceEvent;
	public Event m_RxWaitEvent;   //   发送指令成功以后，要等待从机应答过来后，再发下一条指令
	
	/**
	 * Every command method writes its frame here, so only one frame can be built at a time, and
	 * each writer holds m_TxObjCritical while it does.
	 */
	public BleSendObj m_sendObj;				//发送数据对象
	
	// 接收到的有效数据
	public BleReceiveObj m_receiObj;
	/**
	 * Command methods read only m_receiObj.m_Data, indices 0 to 13, after a successful send; index
	 * 0 is the reply status.
	 */
	public DataBuf  receiveBuf;
	
	// 接收到的从机数据
	public DataBuf receiveBufToRemote;
	
	public BleComApi( MyApp app )
	{
		myapp = app;
		// 数据初始化
		
		m_TxObjCritical = new Mutex();
		m_RxObjCritical = new Mutex();
		m_TxEvent = new Event();
		m_SendFuncEvent = new Event();
		m_RxEvent = new Event();
		m_Rx2TxEvent = new Event();
		m_DisconnEvent = new Event();
		m_ConnEvent = new Event();
		m_GetServiceEvent = new Event();
		m_findDeviceEvent = new Event();
		m_RxWaitEvent = new Event();
		
		// The 20-byte send buffer caps every frame at 20 bytes; the longest frames built here, the
		// IMEI frames, use 18.
		m_sendObj = new BleSendObj( 20 );
		
		m_receiObj = new BleReceiveObj( 256 );
		// Each of the two DataBufs is created with a capacity argument of 5*1024*1024 = 5,242,880.
		receiveBuf = new DataBuf(5*1024*1024);   // 从机过来的数据以数据帧的形式放进这个缓存，直接让远程使用
		
		receiveBufToRemote = new DataBuf(5*1024*1024);   // 从机过来的数据以数据帧的形式放进这个缓存，直接让远程使用
	}
	
	// 同步发送,在调用函数中要自己填好数据和长度,函数返回状态
	// 返回false表示发送线程发送未成功，true表示发送成功
	public boolean sendSyn( byte[] data, byte size )
	{
		
		// size must not exceed 20, the length of m_sendObj.m_Data, and data must hold at least
		// size bytes. Like the command methods, this holds the lock until the result is read.
		int i;

		// 同步函数准备发送数据
		// 加入对发送线程的临界管理
		// 蓝牙发送线程临界区
		m_TxObjCritical.lock();
		for( i=0; i < size; i++ )
		{
			m_sendObj.m_Data[i] = data[i];
		}
		m_sendObj.m_DataBytes = size;    	
		// 采用发送线程发送，只当发送线程发送失败才返回，否则返回等待
		
		// 在发送线程事件对象对信号管理前复位一下，请发送线程发送数据
		m_ResFromSendThread = 1; // 启动发送，状态为未知		
		// Resetting before m_TxEvent is set means the wait below can end only on the result of
		// this request, not on a signal left over from an earlier one.
		m_SendFuncEvent.resetEvent(); // 阻止一下,等待发送结果信号
		m_TxEvent.setEvent();     // 设置信号，请发送线程发送数据
		m_SendFuncEvent.waitEvent(); // 等待结果信号
		
		if( 2 == m_ResFromSendThread ) { // 发送成功，返回
			m_TxObjCritical.unlock();
			return true;
		}
		else {             // 发送失败，直接返回False
			m_TxObjCritical.unlock();
			return false;
		}
	}

	// 异步发送
	public void sendAsyn( byte[] data, byte size )
	{
		// Uses neither m_TxObjCritical nor the send thread and adds no header or checksum, so the
		// bytes go out as given and can interleave with a synchronous command.
		String strData = new String(data, 0, size);
		// With no connected device the data is dropped and the caller gets no sign of it.
		if (myapp.m_cur_connect_ble_device == null)
		{
			return;
		}
		else
		    myapp.mBluetoothLeService.WriteValue(data, size);
	}
		
	// 发送密码类指令，type选择指令码
	// 返回参数: 0成功，1应答错误，2发送失败
	public int sendPassWordCode( int type, String PassWordCode){
		// Returns 0 for a LOCKRIGHT reply, 1 for any other reply and 2 when the send itself
		// failed.
		int localRet = 0;
		
		// getBytes uses the platform default charset; the password must give at least six bytes,
		// since bytes 2 to 7 take codebyte[0..5] and any later bytes are not sent.
		byte[] codebyte = PassWordCode.getBytes();
		m_TxObjCritical.lock();
		m_sendObj.m_Data[0] = CC_WRITE_CONTROL_A;
		// Types 0 to 10 choose the code in byte 1; any other type leaves byte 1 as the previous
		// frame set it.
		if(type == 0)
			m_sendObj.m_Data[1] = CC_LOG_IN;
		else if(type == 1)
			m_sendObj.m_Data[1] = CC_LOG_ORIGINAL;
		else if(type == 2)
			m_sendObj.m_Data[1] = CC_LOG_NEW;
		else if(type == 3)
			// 更改设备手机密码
			m_sendObj.m_Data[1] = CC_PHONE_ORIGINAL;
		else if(type == 4)
			// 更改设备手机密码
			m_sendObj.m_Data[1] = CC_PHONE_NEW;
		else if(type == 5)
			// 更改公司密码
			m_sendObj.m_Data[1] = CC_MANAGER_ORIGINAL;
		else if(type == 6)
			// 更改公司密码
			m_sendObj.m_Data[1] = CC_MANAGER_NEW;
		else if(type == 7)
			// 检测手机密码
			m_sendObj.m_Data[1] = CC_CHECK_PHONE_CODE;
		else if(type == 8)
			// 检测用户密码
			m_sendObj.m_Data[1] = CC_CHECK_USER;
		else if(type == 9)
			// 检测经销商密码
			m_sendObj.m_Data[1] = CC_CHECK_DEALER;
		else if(type == 10)
			// 检测供应商密码
			m_sendObj.m_Data[1] = CC_CHECK_SUPPLIER;
		
		m_sendObj.m_Data[2] = codebyte[0];
		m_sendObj.m_Data[3] = codebyte[1];
		m_sendObj.m_Data[4] = codebyte[2];
		m_sendObj.m_Data[5] = codebyte[3];
		m_sendObj.m_Data[6] = codebyte[4];
		m_sendObj.m_Data[7] = codebyte[5];
		
		// The XOR of bytes 0 to 7 goes in byte 8, giving a 9-byte frame: header, code, six
		// password bytes, checksum.
		byte tmp_xor = 0;
		for( int i = 0; i < 8; i++)
		{
			tmp_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[8] = tmp_xor;
		m_sendObj.m_DataBytes = 9;
		m_ResFromSendThread = 1; // 启动发送，状态为未知		
		m_SendFuncEvent.resetEvent(); // 阻止一下,等待发送结果信号
		m_TxEvent.setEvent();     // 设置信号，请发送线程发送数据
		m_SendFuncEvent.waitEvent(); // 等待结果信号
		// The reply status is read while the lock is still held, so no other command can replace
		// m_receiObj before this check.
		if( 2 == m_ResFromSendThread ){ // 发送成功，等待回应	

	    	if (m_receiObj.m_Data[0] == LOCKRIGHT) {
	    		
	    		// m_RxWaitEvent is set on both reply outcomes, after the reply is read and before
	    		// the lock is released; the send-failure branch does not set it.
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		
			}
	    	else {
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		localRet = 1;
			}
	    	return localRet;
		} 
		else  {
			m_TxObjCritical.unlock();
			// 发送失败，直接返回2
			localRet = 2;
			return localRet;	
		}				
	}
	
	// 登出
	public boolean sendLogOutCode(){
		int i;
		boolean localRet = true;
		m_TxObjCritical.lock();
		// CC_GET_LOCK_STATE is the header here as in getEcuState, checkConnect and
		// sendClearFaultCommand; only byte 1 tells these frames apart.
		m_sendObj.m_Data[0] = CC_GET_LOCK_STATE;
		m_sendObj.m_Data[1] = CC_LOG_OUT;
		// Worked example: 0xF2 ^ 0x20 = 0xD2, so the logout frame is F2 20 D2.
		byte tmp_xor = 0;
		for( i = 0; i < 2; i++)
		{
			tmp_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[2] = tmp_xor;
		m_sendObj.m_DataBytes = 3;
		m_ResFromSendThread = 1; // 启动发送，状态为未知		
		m_SendFuncEvent.resetEvent(); // 阻止一下,等待发送结果信号
		m_TxEvent.setEvent();     // 设置信号，请发送线程发送数据
		m_SendFuncEvent.waitEvent(); // 等待结果信号
		if( 2 == m_ResFromSendThread ){ // 发送成功，等待回应	

	    	if (m_receiObj.m_Data[0] == LOCKRIGHT) {
	    		
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		
			}
	    	else {
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		localRet = false;
			}
	    	return localRet;
		} 
		else  {
			m_TxObjCritical.unlock();
			// 发送失败，直接返回False
			localRet = false;
			return localRet;	
		}				
	}

	/////////////////////////////////////////////////////////////////////////
	// 设置锁车模式
	public boolean sendModifyLockMode(boolean bModeCode)
	{
		int i;
		boolean localRet = true;
		
		m_TxObjCritical.lock();
		// sendModifyLockMode, sendModifyBindMode and sendLockCommand share this 4-byte layout with
		// a CC_CHECK_IMEI header and differ only in byte 1.
		m_sendObj.m_Data[0] = CC_CHECK_IMEI;
		m_sendObj.m_Data[1] = CC_MODIFY_LOCK_MODE;
		// true is sent as 0x01 and false as 0x02; the bind-mode and lock-command frames use the
		// same mapping.
		if(bModeCode)
			m_sendObj.m_Data[2] = 0x01;
		else
			m_sendObj.m_Data[2] = 0x02;
		byte tmp_xor = 0;
		for( i = 0; i < 3; i++)
		{
			tmp_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[3] = tmp_xor;
		m_sendObj.m_DataBytes = 4;
		m_ResFromSendThread = 1; // 启动发送，状态为未知		
		m_SendFuncEvent.resetEvent(); // 阻止一下,等待发送结果信号
		m_TxEvent.setEvent();     // 设置信号，请发送线程发送数据
		m_SendFuncEvent.waitEvent(); // 等待结果信号
		if( 2 == m_ResFromSendThread ){ // 发送成功，等待回应	

	    	if (m_receiObj.m_Data[0] == LOCKRIGHT) {
	    		
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		
			}
	    	else {
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		localRet = false;
			}
	    	return localRet;
		} 
		else  {
			m_TxObjCritical.unlock();
			// 发送失败，直接返回False
			localRet = false;
			return localRet;	
		}				
	}
	
	/////////////////////////////////////////////////////////////////////////
	// 设置绑定状态
	public boolean sendModifyBindMode(boolean bModeCode )
	{
		int i;
		boolean localRet = true;
		m_TxObjCritical.lock();
		m_sendObj.m_Data[0] = CC_CHECK_IMEI;
		m_sendObj.m_Data[1] = CC_MODIFY_BIND_MODE;
		if(bModeCode)
			m_sendObj.m_Data[2] = 0x01;
		else
			m_sendObj.m_Data[2] = 0x02;
		byte tmp_xor = 0;
		for( i = 0; i < 3; i++)
		{
			tmp_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[3] = tmp_xor;
		m_sendObj.m_DataBytes = 4;
		m_ResFromSendThread = 1; // 启动发送，状态为未知		
		m_SendFuncEvent.resetEvent(); // 阻止一下,等待发送结果信号
		m_TxEvent.setEvent();     // 设置信号，请发送线程发送数据
		m_SendFuncEvent.waitEvent(); // 等待结果信号
		if( 2 == m_ResFromSendThread ){ // 发送成功，等待回应	

	    	if (m_receiObj.m_Data[0] == LOCKRIGHT) {
	    		
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		
			}
	    	else {
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		localRet = false;
			}
	    	return localRet;
		} 
		else  {
			m_TxObjCritical.unlock();
			// 发送失败，直接返回False
			localRet = false;
			return localRet;	
		}				
	}
	
	// 发送IMEI号
	public boolean sendPhoneIMEI()
	{
		int i;
		boolean localRet = true;
		String phoneIMEI = myapp.phoneIMEI;
		// A null IMEI returns false before the lock is taken, so nothing is sent and no event is
		// touched.
		if(phoneIMEI == null)
			return false;
		// phoneIMEI must give at least 15 bytes; bytes 2 to 16 take the first 15, and any further
		// bytes are not sent.
		byte[] codebyte = phoneIMEI.getBytes();
		m_TxObjCritical.lock();
		m_sendObj.m_Data[0] = FRAMEFLAG1;
		m_sendObj.m_Data[1] = CC_SEND_IMEI;

		// IMEI号
		for(i = 0; i < 15; i++) {m_sendObj.m_Data[2+i] = codebyte[i];}	
		// The XOR of bytes 0 to 16 goes in byte 17, giving an 18-byte frame that fits the 20-byte
		// buffer.
		byte tmp_xor = 0;
		for( i = 0; i < 17; i++)
		{
			tmp_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[17] = tmp_xor;
		m_sendObj.m_DataBytes = 18;
		m_ResFromSendThread = 1; // 启动发送，状态为未知		
		m_SendFuncEvent.resetEvent(); // 阻止一下,等待发送结果信号
		m_TxEvent.setEvent();     // 设置信号，请发送线程发送数据
		m_SendFuncEvent.waitEvent(); // 等待结果信号
		if( 2 == m_ResFromSendThread ){ // 发送成功，等待回应	

	    	if (m_receiObj.m_Data[0] == LOCKRIGHT) {
	    		
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		
			}
	    	else {
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		localRet = false;
			}
	    	return localRet;
		} 
		else  {
			m_TxObjCritical.unlock();
			// 发送失败，直接返回False
			localRet = false;
			return localRet;	
		}				
	}

	/////////////////////////////////////////////////////////////////////////
	// 发送锁车指令
	public boolean sendLockCommand( boolean bModeCode )
	{
		int i;
		boolean localRet = true;
		
		m_TxObjCritical.lock();

		m_sendObj.m_Data[0] = CC_CHECK_IMEI;
		m_sendObj.m_Data[1] = CC_LOCK_COMMAND;
		if(bModeCode)
		m_sendObj.m_Data[2] = 0x01;
		
		else m_sendObj.m_Data[2] = 0x02;
		
		byte tmp_xor = 0;
		for( i = 0; i < 3; i++)
		{
			tmp_xor ^= m_sendObj.m_Data[i];
			
		}
		m_sendObj.m_Data[3] = tmp_xor;		
		m_sendObj.m_DataBytes = 4;
		m_ResFromSendThread = 1; // 启动发送，状态为未知		
		m_SendFuncEvent.resetEvent(); // 阻止一下,等待发送结果信号
		m_TxEvent.setEvent();     // 设置信号，请发送线程发送数据
		m_SendFuncEvent.waitEvent(); // 等待结果信号
		if( 2 == m_ResFromSendThread ){ // 发送成功，等待回应	

	    	if (m_receiObj.m_Data[0] == LOCKRIGHT) {
	    		
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		 
			}
	    	else {
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		localRet = false;
			}
	    	return localRet;
		} 
		else  {
			m_TxObjCritical.unlock();
			// 发送失败，直接返回False
			localRet = false;
			return localRet;	
		}			
	}
	
	/**
	 * Returns 0 and fills myapp from the reply on LOCKRIGHT, 1 on any other reply (myapp left
	 * unchanged) and 2 when the send failed.
	 */
	public int getEcuState()
	{
        byte tmpData1, tmpData2;
        int localRet = 0;
        int i;
		m_TxObjCritical.lock();
		m_sendObj.m_Data[0] = CC_GET_LOCK_STATE;
		// Header and code are both 0xF2, so their XOR is 0 and the frame is F2 F2 00.
		m_sendObj.m_Data[1] = CC_GET_LOCK_STATE;
		byte tmp_xor = 0;
		for( i = 0; i < 2; i++)
		{
			tmp_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[2] = tmp_xor;
		m_sendObj.m_DataBytes = 3;
		
		m_ResFromSendThread = 1; // 启动发送，状态为未知		
		m_SendFuncEvent.resetEvent(); // 阻止一下,等待发送结果信号
		m_TxEvent.setEvent();     // 设置信号，请发送线程发送数据
		m_SendFuncEvent.waitEvent(); // 等待结果信息
		///////////////////////////////		
		if( 2 == m_ResFromSendThread ) { // 发送成功，等待回应	
        	if(m_receiObj.m_Data[0] == LOCKRIGHT) // 正确的应答帧，接受参数
        	{ 
             	// Byte 1 carries status bits: bit 0 lock, bit 1 auto lock, bit 3 bind, each stored
             	// as 1 when set and 2 when clear; for example 0x09 gives lock 1, auto lock 2 and
             	// bind 1.
             	tmpData1 = (byte) (m_receiObj.m_Data[1] & (byte) 0x01);
             	if (tmpData1 == 0x01) 
             	{
            		myapp.m_isInLockState = 1;  // 处于锁车状态
            
             	}
            	else 
            	{ // 驾驶状态
            		myapp.m_isInLockState = 2;  // 处于非锁车状态
            	}
              
            	tmpData1 = (byte) (m_receiObj.m_Data[1] & (byte) 0x02);
            	
             	if (tmpData1 == 0x02) 
             	{
            		myapp.m_isAutoLockOpened = 1; //自动锁车开           
             	}
            	else 
            	{ // 
            		myapp.m_isAutoLockOpened = 2; //自动锁车关
            	}
            	
            	tmpData1 = (byte) (m_receiObj.m_Data[1] & (byte) 0x08);
            	
             	if (tmpData1 == 0x08) 
             	{
            		myapp.m_isPhoneBind = 1; //设备已绑定
            		
             	}
            	else 
            	{ // 
            		myapp.m_isPhoneBind = 2; //设备未绑定
            		
            	}
            	
            	// 目标转速，低字节在前
            	tmpData1 = m_receiObj.m_Data[2];
            	tmpData2 = m_receiObj.m_Data[3];
            	// The low byte comes first; masking the low byte with 0xFF stops sign extension,
            	// and the final 0xFFFF drops the sign bits from the shifted high byte. For
            	// example, bytes 0xE8 and 0x03 give 0x03E8 = 1000.
            	myapp.goalRpm =  ((tmpData1 & 0xFF) | (tmpData2 << 8)) & 0xFFFF;
            
            	// The version string is rebuilt from empty on each call: four device characters
            	// from bytes 4 to 7, then four controller characters from bytes 8 to 11.
            	myapp.version = "";
            	 
            	// 设备软件版本
            	for(i = 4; i < 8; i++)
            	{
            		myapp.version += (char)m_receiObj.m_Data[i];
            	}   
            	
            	// 控制器软件版本
            	for(i = 8; i < 12; i++)
            	{
            		myapp.version += (char)m_receiObj.m_Data[i];
            	}
            	
            	// 驾驶模式
            	tmpData1 = m_receiObj.m_Data[12];
            	
            	tmpData2 = m_receiObj.m_Data[13];
            	
            	// 解析一区二区4区等
            	myapp.runMode = (byte) ((tmpData1 >> 0)  & 3);      	
            	myapp.controlMode = (byte) ((tmpData1 >> 2)  & 3);
            	
            	myapp.isFastQiTing = (byte) ((tmpData1 >> 6)  & 1);   
            	
            	myapp.fastStopTime = (byte) ((tmpData1 >> 4)  & 3);
            	
            	// Same order as in the other commands: m_RxWaitEvent is set after the reply is
            	// read, then the lock is released.
            	m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
        	} 
			else  {
				m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		localRet = 1;	
			}
		} 
		else  {
			m_TxObjCritical.unlock();
			// 发送失败，直接返回2
			localRet = 2;
			return localRet;	
		}	
		return localRet;
	}
	
	public boolean checkConnect()
	{
		int i;
		boolean localRet = true;
		m_TxObjCritical.lock();
		m_sendObj.m_Data[0] = CC_GET_LOCK_STATE;
		// Frame F2 F9 0B, since 0xF2 ^ 0xF9 = 0x0B; a failed send and a wrong reply both return
		// false, so the caller cannot tell them apart.
		m_sendObj.m_Data[1] = CC_CHECK_CONNECT;
		byte tmp_xor = 0;
		for( i = 0; i < 2; i++)
		{
			tmp_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[2] = tmp_xor;
		m_sendObj.m_DataBytes = 3;
		m_ResFromSendThread = 1; // 启动发送，状态为未知		
		m_SendFuncEvent.resetEvent(); // 阻止一下,等待发送结果信号
		m_TxEvent.setEvent();     // 设置信号，请发送线程发送数据
		m_SendFuncEvent.waitEvent(); // 等待结果信号
		if( 2 == m_ResFromSendThread ){ // 发送成功，等待回应			
	    	if (m_receiObj.m_Data[0] == LOCKRIGHT) {
	    		
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		 
			}
	    	else {
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		localRet = false;
			}
	    	return localRet;
		} 
		else  {
			m_TxObjCritical.unlock();
			// 发送失败，直接返回False
			localRet = false;
			return localRet;	
		}	
	}
	
	public boolean checkIMEI(){
		int i;
		boolean localRet = true;
		String phoneIMEI = myapp.phoneIMEI;
		if(phoneIMEI == null)
			return false;
		byte[] codebyte = phoneIMEI.getBytes();
		m_TxObjCritical.lock();
		// Built like sendPhoneIMEI's frame, with the same 15 IMEI bytes and 18-byte length; only
		// the code in byte 1 differs.
		m_sendObj.m_Data[0] = FRAMEFLAG1;
		m_sendObj.m_Data[1] = CC_CHECK_IMEI;

		// IMEI号
		for(i = 0; i < 15; i++) {m_sendObj.m_Data[2+i] = codebyte[i];}	
		byte tmp_xor = 0;
		for( i = 0; i < 17; i++)
		{
			tmp_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[17] = tmp_xor;
		m_sendObj.m_DataBytes = 18;
		m_ResFromSendThread = 1; // 启动发送，状态为未知		
		m_SendFuncEvent.resetEvent(); // 阻止一下,等待发送结果信号
		m_TxEvent.setEvent();     // 设置信号，请发送线程发送数据
		m_SendFuncEvent.waitEvent(); // 等待结果信号
		if( 2 == m_ResFromSendThread ){ // 发送成功，等待回应			
	    	if (m_receiObj.m_Data[0] == LOCKRIGHT) {
	    		
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		 
			}
	    	else {
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		localRet = false;
			}
	    	return localRet;
		} 
		else  {
			m_TxObjCritical.unlock();
			// 发送失败，直接返回False
			localRet = false;
			return localRet;	
		}	
	}
	
	/////////////////////////////////////////////////////////////////////////
	// 发送清除历史故障的指令
	public boolean sendClearFaultCommand()
	{
		int i;
		
		boolean localRet = true;
		
		m_TxObjCritical.lock();
		// Frame F2 F6 04, since CC_CLEAR_HIS_FAULT is 0xF6 on the wire and 0xF2 ^ 0xF6 = 0x04.
		m_sendObj.m_Data[0] = CC_GET_LOCK_STATE;
		m_sendObj.m_Data[1] = CC_CLEAR_HIS_FAULT;
		byte tmp_xor = 0;
		for( i = 0; i < 2; i++)
		{
			tmp_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[2] = tmp_xor;
		m_sendObj.m_DataBytes = 3;		
		
		m_ResFromSendThread = 1; // 启动发送，状态为未知		
		m_SendFuncEvent.resetEvent(); // 阻止一下,等待发送结果信号
		m_TxEvent.setEvent();     // 设置信号，请发送线程发送数据
		m_SendFuncEvent.waitEvent(); // 等待结果信号
		if( 2 == m_ResFromSendThread ){ // 发送成功，等待回应			
	    	if (m_receiObj.m_Data[0] == LOCKRIGHT) {
	    		
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		 
			}
	    	else {
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		localRet = false;
			}
	    	return localRet;
		} 
		else  {
			m_TxObjCritical.unlock();
			// 发送失败，直接返回False
			localRet = false;
			return localRet;	
		}	
	}
	
	/////////////////////////////////////////////////////////////////////////
	// 发送要修改的转速和控制字B
	public boolean sendModifiedParam( int desRev, int modifyET, byte wf )
	{
		int i;
		
		boolean localRet = true;
		
		m_TxObjCritical.lock();
		// Header and code are the same byte and cancel in the XOR, so the checksum in byte 7
		// equals the XOR of bytes 2 to 6.
		m_sendObj.m_Data[0] = CC_WRITE_PARAM;
		m_sendObj.m_Data[1] = CC_WRITE_PARAM;
		// 转速
		m_sendObj.m_Data[2] = (byte)( desRev );
		m_sendObj.m_Data[3] = (byte)( desRev >> 8 );
		// 控制字b
		m_sendObj.m_Data[4] = (byte)( modifyET );
		// modifyET follows the same low-byte-first, 16-bit rule as desRev.
		m_sendObj.m_Data[5] = (byte)( modifyET >> 8 );
		
		m_sendObj.m_Data[6] = wf;
		
		byte tmp_xor = 0;
		for( i = 0; i < 7; i++)
		{
			tmp_xor ^= m_sendObj.m_Data[i];
		}
		m_sendObj.m_Data[7] = tmp_xor;
		m_sendObj.m_DataBytes = 8;		
		
		m_ResFromSendThread = 1; // 启动发送，状态为未知		
		m_SendFuncEvent.resetEvent(); // 阻止一下,等待发送结果信号
		m_TxEvent.setEvent();     // 设置信号，请发送线程发送数据
		m_SendFuncEvent.waitEvent(); // 等待结果信号
		if( 2 == m_ResFromSendThread ){ // 发送成功，等待回应			
	    	if (m_receiObj.m_Data[0] == LOCKRIGHT) {
	    		
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		 
			}
	    	else {
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		localRet = false;
			}
	    	return localRet;
		} 
		else  {
			m_TxObjCritical.unlock();
			// 发送失败，直接返回False
			localRet = false;
			return localRet;	
		}	
		
	}
	
	/////////////////////////////////////////////////////////////////////////
	// 发送控制字A
	public boolean sendContrWordA( int modifyET )
	{
		int i;
		
		boolean localRet = true;
		
		m_TxObjCritical.lock();
		// The header is the literal -0x0C, sent as 0xF4, rather than one of the named constants.
		m_sendObj.m_Data[0] = -0x0C;     
		m_sendObj.m_Data[1] = CC_WRITE_CONTROL_A;
		// 控制字A
		m_sendObj.m_Data[2] = (byte)( modifyET );
		m_sendObj.m_Data[3] = (byte)( modifyET >> 8 );

		byte tmp_xor = 0;
		for( i = 0; i < 4; i++)
		{
			tmp_xor ^= m_sendObj.m_Data[i];
		}
		// The checksum of bytes 0 to 3 goes in byte 4, giving a 5-byte frame.
		m_sendObj.m_Data[4] = tmp_xor;
		m_sendObj.m_DataBytes = 5;		
		
		m_ResFromSendThread = 1; // 启动发送，状态为未知		
		m_SendFuncEvent.resetEvent(); // 阻止一下,等待发送结果信号
		m_TxEvent.setEvent();     // 设置信号，请发送线程发送数据
		m_SendFuncEvent.waitEvent(); // 等待结果信号
		if( 2 == m_ResFromSendThread ){ // 发送成功，等待回应			
	    	if (m_receiObj.m_Data[0] == LOCKRIGHT) {
	    		
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		 
			}
	    	else {
	    		m_RxWaitEvent.setEvent();
	    		m_TxObjCritical.unlock();
	    		localRet = false;
			}
	    	return localRet;
		} 
		else  {
			m_TxObjCritical.unlock();
			// 发送失败，直接返回False
			localRet = false;
			return localRet;	
		}
		
	}
	///////////////////////////////////////////////////////////////////////

}
