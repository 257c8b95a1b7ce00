/*
 * Runs a classic Bluetooth RFCOMM link to one device on worker threads and reports to the caller
 * through a Handler. connect() starts a ConnectThread that retries creating and connecting a
 * socket. On success that thread calls connected(), which replaces the other threads with a
 * ConnectedThread and sets state 3; on failure it calls stop(), which sets state 4. The
 * ConnectedThread reads framed packets and posts them, and write() sends bytes through it only in
 * state 3. The state field is guarded by this object's lock, shared by all threads, and mirrored
 * into the host's global map and into message 1.
 */
package com.renbenix.plugin.substitute.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renbenix.plugin.substitute.common.InteractionWithFirmware;
import com.renbenix.plugin.substitute.common.str_fm_t;
import com.renbenix.plugincommon.HostInterfaceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothConnector {
    // ======================= 常量定义 =======================
    private static final UUID SECURE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Holds the same value as SECURE_UUID; run() looks up the service record with this one on
     * every attempt.
     */
    private static final UUID INSECURE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // ======================= 成员变量 =======================
    private final BluetoothAdapter adapter;
    private final Handler handler;
    /**
     * Read only by the ConnectThread constructor, whose socket run() replaces before connecting.
     */
    private boolean secure = false;

    /**
     * Thread fields are read and replaced under this object's lock, except in restartReadThread().
     */
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Link state shared by all threads. Change it only through setState() so the global flag and
     * message 1 stay in step. connected() sets 3, and 3 is the only state in which write() sends
     * and the reader keeps running.
     */
    private int state;
    /**
     * Socket of the last successful ConnectThread, kept so restartReadThread() can start a new
     * reader on it; it is written outside the lock.
     */
    private BluetoothSocket connectedSocket;

    // ======================= 构造方法 =======================
    public BluetoothConnector(Handler handler, BluetoothAdapter adapter) {
        this.adapter = adapter;
        // Starts at 0 without going through setState(), so no message 1 is sent and the global
        // flag is left as it is.
        this.state = 0;
        this.handler = handler;
    }

    // ======================= 状态管理 =======================
    public synchronized void setState(int state) {
        // Logged before the assignment, so the line shows old -> new.
        Log.d("Bluetooth Service", "setState() " + this.state + " -> " + state);

        // 维护全局连接标志
        boolean isConnected = (state == 3 || state == 7);
        // States 3 and 7 count as connected. For any other state the key is removed, so stop()'s
        // state 4, for example, clears it.
        if (isConnected) {
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().put("BLE_CONNECTED", "1");
        } else {
            HostInterfaceManager.getHostApplicationItf().getGlobalMap().remove("BLE_CONNECTED");
        }

        this.state = state;
        // 通知UI更新
        this.handler.obtainMessage(1, state, -1).sendToTarget();
    }

    /**
     * Synchronized so other threads see the latest value; the reader loop calls it on every pass.
     */
    public synchronized int getState() {
        return this.state;
    }

    // ======================= 连接管理 =======================
    /** 发起建立连接请求 */
    public synchronized void connect(BluetoothDevice device) {
        // 取消正在进行的连接尝试
        if (state == 2 && connectThread != null) {
            // An earlier attempt is cancelled only while the state is 2; in other states the field
            // is simply overwritten below.
            connectThread.cancel();
            connectThread = null;
        }

        // 关闭现有的连接线程
        if (connectedThread != null) {
            // cancel() also clears the reader's running flag, so its loop ends at the next check.
            connectedThread.cancel();
            connectedThread = null;
        }

        // 创建新的连接线程
        connectThread = new ConnectThread(device);
        // connect() leaves the state as it is; the thread later moves it to 3 through connected()
        // or to 4 through stop().
        connectThread.start();
    }

    /** 管理已建立的连接 */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device, String socketType) {
        // 取消所有相关线程
        if (connectThread != null) {
            // When this is reached from ConnectThread.run(), that thread has already set
            // connectThread to null, so the socket it just connected is not closed here.
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }

        // 创建并启动连接线程
        connectedThread = new ConnectedThread(socket);
        // The reader's first getState() needs this lock, which is held until setState(3) below
        // returns, so the reader cannot see the old state and exit at once.
        connectedThread.start();

        // 通知UI层设备连接信息
        Message msg = this.handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        // The device_address key equals BluetoothExtras.deviceAddressKey.
        bundle.putString("device_name", device.getName());
        bundle.putString("device_address", device.getAddress());
        msg.setData(bundle);
        this.handler.sendMessage(msg);

        setState(3);
    }

    /** 停止所有线程 */
    public synchronized void stop() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        if (acceptThread != null) {
            acceptThread.cancel();
            // cancel() closes the server socket so that a blocked accept() throws and ends the
            // loop; stopAccepting() also clears the flag the loop checks.
            acceptThread.stopAccepting();
            acceptThread = null;
        }
        // Moves to 4, which removes the global connected flag and sends message 1.
        setState(4);
    }

    /** 写入数据到已连接设备 */
    public boolean write(byte[] out) {
        ConnectedThread r;
        // Only the reference is taken under the lock. The blocking stream write happens outside
        // it, so other synchronized calls are not held up.
        synchronized (this) {
            if (this.state != 3) {
                return false;
            }
            r = this.connectedThread;
        }
        // Gives false if the stream write throws.
        return r.write(out);
    }

    /** 重启读取线程 */
    public void restartReadThread() {
        // Does nothing while the current reader is alive; a new thread is made only once the
        // previous one has ended.
        if (connectedThread != null && connectedThread.getState() != Thread.State.TERMINATED) {
            return;
        }
        HostInterfaceManager.getHostApplicationItf().addlog("restart ble read thread");
        // Reuses the socket recorded by the last successful ConnectThread. The new reader still
        // exits at once unless the state is 3.
        connectedThread = new ConnectedThread(connectedSocket);
        connectedThread.start();
    }

    // ======================= 内部线程类 =======================
    /** 连接线程 - 主动连接设备 */
    private class ConnectThread extends Thread {
        /**
         * Replaced on every attempt in run(); cancel() closes whichever socket is current.
         */
        private BluetoothSocket socket;
        private String name;
        private final BluetoothDevice device;

        /**
         * Creation errors are only logged and leave socket null.
         */
        public ConnectThread(BluetoothDevice device) {
            this.device = device;
            BluetoothSocket tmp = null;
            try {
                if (BluetoothConnector.this.secure) {
                    tmp = device.createRfcommSocketToServiceRecord(SECURE_UUID);
                } else {
                    tmp = device.createRfcommSocketToServiceRecord(INSECURE_UUID);
                }
            } catch (Exception e) {
                HostInterfaceManager.getHostApplicationItf().addlog("ble connect error"+(e==null?"null":e.getMessage()));
            }
            this.socket = tmp;
        }

        public void run() {
            // Discovery is cancelled first because an ongoing discovery slows down an RFCOMM
            // connect.
            if (BluetoothConnector.this.adapter != null && BluetoothConnector.this.adapter.isDiscovering()) {
                BluetoothConnector.this.adapter.cancelDiscovery();
            }

            boolean connected=false;
            // Up to 3 rounds. Each round tries a service-record socket, then a channel-1 socket
            // obtained by reflection, and waits 1 s only if both fail. A device that never answers
            // thus costs six failed connects plus 3 s of sleep.
            for(int i=0;i<3;i++) {
                try {
                    // Build.VERSION.SDK is the API level as a string. Level 10 and above use the
                    // insecure, unauthenticated variant.
                    if (Integer.parseInt(Build.VERSION.SDK) >= 10) {
                        this.socket = this.device.createInsecureRfcommSocketToServiceRecord(INSECURE_UUID);
                    } else {
                        this.socket = this.device.createRfcommSocketToServiceRecord(INSECURE_UUID);
                    }
                    this.socket.connect();
                    connected=true;
                }catch(Exception e){
                    HostInterfaceManager.getHostApplicationItf().addlog("bl createInsecureRfcommSocketToServiceRecord error:" + (e==null?"null":e.getMessage()));
                    try {
                        // 通过反射创建通道1的socket作为备用方式
                        if (Integer.parseInt(Build.VERSION.SDK) >= 10) {
                            // The channel-1 creator is not part of the public API, so it is looked
                            // up by name with reflection.
                            Method m = device.getClass().getMethod("createInsecureRfcommSocket", int.class);
                            this.socket = (BluetoothSocket) m.invoke(device, 1);
                        } else {
                            Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                            this.socket = (BluetoothSocket) m.invoke(device, 1);
                        }
                        this.socket.connect();
                        connected = true;
                    }catch(Exception e2){
                        HostInterfaceManager.getHostApplicationItf().addlog("bl createInsecureRfcommSocketToServiceRecord2 error" + (e2==null?"null":e2.getMessage()));
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            ThrowableExtension.printStackTrace(e1);
                        }
                    }
                }
                if(connected)
                    break;
            }

            // After three failed rounds stop() sets state 4; no further attempt is made here.
            if (connected) {
                // Recorded before connected() so that restartReadThread() can reuse it later.
                BluetoothConnector.this.connectedSocket = socket;
                synchronized (BluetoothConnector.this) {
                    // Cleared under the lock so that connected(), which cancels any connectThread,
                    // does not close this thread's new socket.
                    BluetoothConnector.this.connectThread = null;
                }
                BluetoothConnector.this.connected(this.socket, this.device, this.name);
            } else {
                // 连接失败处理
                BluetoothConnector.this.stop();
            }
        }

        /**
         * Only a socket that reports isConnected() is closed; errors are printed, not thrown.
         */
        public void cancel() {
            try {
                if (socket != null && socket.isConnected())
                    this.socket.close();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /** 监听线程 - 等待传入连接 */
    private class AcceptThread extends Thread {
        /**
         * Connector whose state and lock the loop uses.
         */
        BluetoothConnector service;
        /**
         * Loop flag; stopAccepting() clears it.
         */
        boolean running;
        private BluetoothServerSocket ss;
        private String name;

        public void run() {
            this.setName("AcceptThread" + this.name);
            BluetoothSocket socket = null;
            // Accepts until the connector reaches state 3 or running is cleared. Any accept()
            // failure ends the loop, including the one caused by cancel() closing the server
            // socket.
            while (this.service.state != 3 && running) {
                try {
                    socket = this.ss.accept();
                } catch (Exception e) {
                    break;
                }
                if (socket != null) {
                    synchronized (this.service) {
                        // Decided under the connector's lock, so the state cannot change between
                        // the check and connected(). In 0 or 3 the socket is closed, in 1 or 2 it
                        // becomes the link, and in other states nothing is done with it.
                        switch(service.state) {
                            case 0:
                            case 3:
                                try {
                                    socket.close();
                                } catch (Exception e) {
                                }
                                break;
                            case 1:
                            case 2:
                                service.connected(socket, socket.getRemoteDevice(), this.name);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }

        public void cancel() {
            try {
                if (this.ss != null) {
                    this.ss.close();
                }
            } catch (Exception e) {
            }

        }

        public void stopAccepting() {
            this.running = false;
        }
    }

    /** 连接线程 - 管理已建立连接的数据收发 */
    private class ConnectedThread extends Thread {
        /**
         * Stays null if the socket could not give its stream; run() then idles and write() returns
         * false.
         */
        private InputStream is;
        private OutputStream os;
        private final BluetoothSocket socket;
        private boolean running = true;

        /**
         * Stream errors are swallowed here; the null checks in run() and write() handle them.
         */
        public ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
            InputStream tmpIs = null;
            OutputStream tmpOs = null;
            try {
                tmpIs = socket.getInputStream();
                tmpOs = socket.getOutputStream();
            } catch (Exception e) {}
            this.is = tmpIs;
            this.os = tmpOs;
            running = true;
        }

        /**
         * Reads fixed 24-byte packets that start with "$bT^", verifies the checksum and posts good
         * packets as message 2. Exits when running is cleared, the connector leaves state 3 or the
         * stream fails.
         */
        public void run() {
            // Bytes of the current 24-byte packet already in buffer. A resync sets it to the
            // number of bytes moved to the front.
            int length = 0;
            int i = 0;
            int k;
            byte[] buffer = new byte[24];
            int iSleepCount = 0; //循环计数

            while (running) {
                try {
                    if (BluetoothConnector.this.getState() != 3) {
                        break;
                    }
                    // Counts passes, not time. The counter reaches 50 after 50 passes and message
                    // 6 goes out on the next one, so it is sent on every 51st pass.
                    if (iSleepCount >= 50)//每循环50次通知去查询设备
                    {
                        iSleepCount = 0;
                        handler.obtainMessage(6,-1, -1, null)
                                .sendToTarget();
                    } else {
                        iSleepCount++;
                    }

                    // Without a stream the loop only waits 1 s per pass, still checking the state
                    // and sending message 6.
                    if (this.is == null) {
                        Thread.sleep(1000);
                        continue;
                    }
                    if (this.is.available() <= 0)
                    {
                        Thread.sleep(100);
                        continue;
                    }
                    // Asks only for the bytes still missing: with 10 bytes held, it reads up to 14
                    // at offset 10.
                    length += is.read(buffer, length, 24 - length);
                    // length is reset as soon as the packet is full, before any check; a resync
                    // below sets it again when it keeps bytes.
                    if (length >= 24) {
                        length = 0;
                    } else {
                        continue;//循环接收，直到指定包长。
                    }

                    //检查包头 "$bT^"
                    if (buffer[0] == '$' &&
                            buffer[1] == 'b' &&
                            buffer[2] == 'T' &&
                            buffer[3] == '^') {
                    } else {
                        //寻找包的起始位置
                        for (i = 1; i < 24; i++) {
                            if (buffer[i] == '$')
                                break;
                        }
                        if (i == 24)
                            i = -1;

                        if (i != -1) //如果寻到开头标记
                        {
                            //把起始标记之后的数据向前移动:
                            for(k=i;k<24;k++)
                                buffer[k-i]=buffer[k];
                            // Only '$' is searched for, from index 1; the full header is checked
                            // again after the refill. Example: '$' at index 5 moves bytes 5..23 to
                            // 0..18 and sets length to 19, so the next reads add 5 bytes. With no
                            // '$', length stays 0 and all 24 bytes are dropped.
                            length=24-i;
                        }
                        Thread.sleep(100);
                        continue;
                    }

                    /*
                     * 做校验 如果校验失败，丢掉此包。
                     */
                    str_fm_t am = str_fm_t.parse(buffer);
                    // The checksum is recomputed from the parsed fields and compared with the
                    // received one.
                    int iCheckSum = InteractionWithFirmware.makeCheckSum(am);
                    if (iCheckSum != am.checksum) {
                        Log.w("Bluetooth Service", "蓝牙校验失败！");
                        HostInterfaceManager.getHostApplicationItf().addlog("ble checksum failed!");
                        // A bad packet is resynced the same way as a bad header. The search starts
                        // at index 1, so the start marker of the rejected packet is skipped.
                        for(i=1;i<24;i++)
                        {
                            if(buffer[i]=='$')
                                break;
                        }
                        if(i==24) //如果找不到开头，则清空数据
                            i=-1;

                        if(i!=-1)
                        {
                            //把起始标记之后的数据向前移动:
                            for(k=i;k<24;k++)
                                buffer[k-i]=buffer[k];
                            length=24-i;
                        }
                        Thread.sleep(100);
                        continue;
                    }

                    //把数据发送到handle处理
                    byte[] bytes = buffer.clone();
                    // bytes is a copy of the read buffer, so the next read does not overwrite
                    // it. arg1 is always 24.
                    handler.obtainMessage(2, bytes.length, -1,
                            bytes).sendToTarget();

                    // Paces the loop at about one full packet per 100 ms.
                    Thread.sleep(100);
                } catch (IOException e1) {
                    HostInterfaceManager.getHostApplicationItf().addlog("ble read error:"+e1.getMessage());
                    synchronized (BluetoothConnector.this) {
                        // Only the reader that is still current stops the connector. An older
                        // reader whose socket was closed by connect() or connected() just exits
                        // and leaves the new link alone.
                        if (BluetoothConnector.this.connectedThread == this) {
                            BluetoothConnector.this.stop();
                        }
                    }
                    break;
                } catch (Exception e2) {
                    // Other errors are logged and the loop continues after 100 ms.
                    HostInterfaceManager.getHostApplicationItf().addlog("ble read error:"+(e2==null?"null":e2.getMessage()));
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }

        }

        /**
         * After a successful write the same array is echoed as message 3. Any failure, including a
         * missing stream, is logged and gives false.
         */
        public boolean write(byte[] buffer) {
            try {
                this.os.write(buffer);
                handler.obtainMessage(3, -1, -1, buffer)
                        .sendToTarget();
                return true;
            } catch (Exception e) {
                HostInterfaceManager.getHostApplicationItf().addlog("bl write error"+(e==null?"null":e.getMessage()));
                return false;
            }
        }

        /**
         * running is cleared first, so the loop ends at its next check even if the close is
         * skipped or fails.
         */
        public void cancel() {
            running = false;
            try {
                if (socket!=null && socket.isConnected())
                    this.socket.close();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }


}
