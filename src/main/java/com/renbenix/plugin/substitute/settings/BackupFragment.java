/*
 * Builds a list of backup targets, copies the old photo folder into the chosen one, and reads and
 * writes USB drives through libaums. initView fills the list through initPaths, which adds local
 * storage entries and starts USB discovery. scanUsbDevices either reads a drive at once or asks
 * for permission, and usbReceiver finishes the read when the grant broadcast comes back.
 * readStorageDevice stores the drive's root in usbRoot and adds a list entry; tapping an entry
 * whose name contains "USB" calls copyToUsb, which runs copyFileTree on the executor. usbRoot and
 * usbFiles are shared by the UI thread, the receiver and the copy thread, and a detach broadcast
 * clears both.
 */
package com.renbenix.plugin.substitute.settings;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileOutputStream;
import com.renbenix.plugin.substitute.adapter.CommonAdapter;
import com.renbenix.plugin.substitute.adapter.ViewHolder;
import com.renbenix.plugin.substitute.agreement.BaseFragment;
import com.renbenix.plugin.substitute.bluetooth2.ConfirmDialog2;
import com.renbenix.plugin.substitute.common.CommonUtils;
import com.renbenix.plugin.substitute.common.FileUtil;
import com.renbenix.plugin.substitute.common.StorageUtil;
import com.renbenix.plugin.substitute.common.V;
import com.renbenix.plugin.substitute.entity.PathBean;
import com.renbenix.plugin.substitute.navigation.FragmentSwitcher;
import com.renbenix.plugin.substitute.webrtc.util.StringResolver;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.obtenix.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists the storage locations with free space, plus any readable USB drive, and copies the old
 * photo folder into the chosen one. A local target is saved under the "photopath" preference.
 */
public class BackupFragment extends BaseFragment {

    private View rootView;
    private ImageView backButton;
    private ListView pathList;
    private CommonAdapter<PathBean> pathAdapter;
    private List<PathBean> paths = new ArrayList<>();
    private LinearLayout loadingLayout;
    private TextView loadingText;
    /**
     * Result of the latest scanUsbDevices call. findStorageDevice searches only this array, so a
     * permission grant for a device missing from the last scan finds nothing.
     */
    private UsbMassStorageDevice[] storageDevices;
    private ExecutorService executor;
    /**
     * True while usbReceiver is registered. registerUsbReceiver sets it and onStop clears it, so
     * onStart registers again only after an unregister.
     */
    private boolean usbReceiverRegistered;

    /**
     * Root folder of the first partition of the drive read most recently. It is null until a read
     * succeeds and again after a detach; while it is null, copyToUsb only logs.
     */
    private UsbFile usbRoot;
    /**
     * Top-level entries this fragment has created on the drive since the last detach. copyFileTree
     * adds to it and copyToUsb checks it for name clashes; it does not list what was already on
     * the drive.
     */
    private List<UsbFile> usbFiles = new ArrayList<>();

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sub_beifen, container, false);
        pathList = (ListView) V.f(rootView,R.id.my_listview);
        backButton = (ImageView) V.f(rootView,R.id.iv_back);

        TextView back_tv = (TextView) V.f(rootView, R.id.tv_back);
        back_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });

        loadingLayout = (LinearLayout) V.f(rootView,R.id.loading_ll);
        loadingText = (TextView) V.f(rootView,R.id.tv_loading);

        // The adapter must exist before initPaths runs, because initPaths and readStorageDevice
        // call setData and notifyDataSetChanged on it.
        pathAdapter = new CommonAdapter(getOwner(), paths, R.layout.item_list_path) {
            @Override
            public void convert(ViewHolder helper, Object item) {
                bindPath(helper, (PathBean) item);
            }

            public void bindPath(ViewHolder viewHolder, PathBean path) {

                // Only the name is shown. Appending an empty string turns a null name into the
                // text "null" instead of failing.
                viewHolder.setText(R.id.tv_name, path.getName() + "");
            }
        };
        pathList.setAdapter(pathAdapter);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.getInstance().chgFragment("back");
            }
        });
        initPaths();
        bindItemClick();

        // Creating the executor after initPaths is enough, because only copyToUsb uses it and that
        // needs a user tap first.
        executor = Executors.newCachedThreadPool();
        return rootView;
    }

    /**
     * Each tap asks for confirmation, then creates <path>/qm/backups and copies there, or hands
     * the USB entry to copyToUsb.
     */
    private void bindItemClick() {
        pathList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final PathBean bean = (PathBean) parent.getItemAtPosition(position);

                // The prompt is the backup text followed by the entry's name and a question mark.
                final ConfirmDialog2 dialog = CommonUtils.showDialog(StringResolver.getString(R.string.ensure_backup)+bean.getName() + "?");
                dialog.setOnConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        try {

                            loadingText.setText(StringResolver.getString(R.string.backuping));
                            loadingLayout.setVisibility(View.VISIBLE);
                            // The result of mkdirs is ignored, so the copy below runs whether or
                            // not the folder could be made.
                            File file = new File(bean.getPath() + "/qm/backups");
                            if (!file.exists()) {
                                Log.e("sub", "file create");
                                file.mkdirs();
                            }
                            if (bean.getName().contains("USB")) {
                                File backupFile = new File(FileUtil.getOldPicFilePath());
                                // copyToUsb only queues the copy and returns, so the finally below
                                // hides the loading view before the USB copy finishes. The entry's
                                // path is empty and the drive is no folder here, so "photopath"
                                // keeps the local photo folder.
                                copyToUsb(backupFile);

                            } else {
                                // The local copy runs on the UI thread inside the click. Only
                                // after it returns without throwing is "photopath" pointed at the
                                // new folder and the page closed.
                                FileUtil.copyFolder(FileUtil.getOldPicFilePath(), bean.getPath() + "/qm/backups");
                                PreferenceUtil.getInstance().setString("photopath",bean.getPath() + "/qm/backups");
                                FragmentSwitcher.getInstance().chgFragment("back");
                            }

                        } catch (Exception e) {
                            // Any failure leaves "photopath" unchanged and the page open.
                            reportBackupFailure(e);
                        } finally {
                            // Runs on success and on failure alike, so the loading view is hidden
                            // once the local copy ends.
                            loadingLayout.setVisibility(View.GONE);
                        }

                    }
                });

            }
        });
    }

    private void reportBackupFailure(Exception e) {
        Log.e("sub", "backup failed", e);
        // The host log gets only the exception message; the stack trace goes to Logcat under the
        // "sub" tag.
        HostInterfaceManager.getHostApplicationItf().addlog("备份失败，异常：" + e.getMessage());
    }

    /**
     * Adds each of the four local storage kinds only when its available space is above zero, in
     * the fixed order Sdcard, Sdcard2, eMMC, other card, so a full or missing card is left out.
     * USB entries come later from readStorageDevice, either during scanUsbDevices here or after a
     * permission broadcast.
     */
    private void initPaths() {
        if (StorageUtil.getExternaltStorageAvailableSpace() > 0) {
            PathBean bean = new PathBean("Sdcard", StorageUtil.getExternalStorageDirectory());
            paths.add(bean);
        }
        if (StorageUtil.getSdcard2StorageAvailableSpace() > 0) {
            PathBean bean = new PathBean("Sdcard2", StorageUtil.getSdcard2StorageDirectory());
            paths.add(bean);
        }

        if (StorageUtil.getEmmcStorageAvailableSpace()>0){
            paths.add(new PathBean(StringResolver.getString(R.string.emmc), StorageUtil.getEmmcStorageDirectory()));
        }
        if (StorageUtil.getOtherExternaltStorageAvailableSpace()>0){
            paths.add(new PathBean(StringResolver.getString(R.string.othercard), StorageUtil.getOtherExternalStorageDirectory()));
        }
        //扫描设备，如果有Usb设备，那么自动加到列表中
        registerUsbReceiver();
        scanUsbDevices();
        pathAdapter.setData(paths);
        pathAdapter.notifyDataSetChanged();
    }

    /**
     * Action of the PendingIntent handed to requestPermission. usbReceiver matches the same string
     * to catch the user's answer.
     */
    final private static String USB_PERMISSION = "com.renbenix.obtenix.home.USB_PERMISSION";

    /**
     * Registers one receiver for attach, detach and the permission action through two filters. The
     * single unregisterReceiver call in onStop removes it for all of them.
     */
    private void registerUsbReceiver() {
        HostInterfaceManager.getHostApplicationItf().addlog("申请USB权限...");
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        getOwner().registerReceiver(usbReceiver, usbFilter);

        IntentFilter permissionFilter = new IntentFilter(
                USB_PERMISSION);
        getOwner().registerReceiver(usbReceiver, permissionFilter);//注册接收广播，处理usb事件
        usbReceiverRegistered = true;
    }

    /**
     * An attach triggers a full rescan, so a drive that already has permission is read at once and
     * the others get a new request. A detach clears usbRoot and usbFiles but leaves the USB list
     * entry in place. A granted permission reads the matching device from the last scan; a refusal
     * is only logged.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    UsbDevice device = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        HostInterfaceManager.getHostApplicationItf().addlog("接收到存储设备插入广播，尝试读取");
                        scanUsbDevices();
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        HostInterfaceManager.getHostApplicationItf().addlog("接收到存储设备拔出广播");
                        usbFiles.clear();
                        usbRoot = null;
                    }
                    break;
                case USB_PERMISSION://自定义广播，用于用户授权
                    HostInterfaceManager.getHostApplicationItf().addlog("接收到自定义广播");
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
                            false)) {
                        if (device != null) {
                            HostInterfaceManager.getHostApplicationItf().addlog("用户已授权，可以进行读取操作");
                            readStorageDevice(findStorageDevice(device));
                        } else
                            HostInterfaceManager.getHostApplicationItf().addlog("未获取到设备信息");
                    } else {
                        HostInterfaceManager.getHostApplicationItf().addlog("用户未授权，读取失败");
                        // request failed
                    }
                    break;
            }
        }
    };


    /**
     * Called from initPaths and on every attach broadcast. Each drive that already has permission
     * is read at once, and every read adds a list entry.
     */
    private void scanUsbDevices() {   // set up device scan

        HostInterfaceManager.getHostApplicationItf().addlog("开始读取设备列表...");
        UsbManager usbManager = (UsbManager) getOwner().getSystemService(Context.USB_SERVICE);
        storageDevices = UsbMassStorageDevice.getMassStorageDevices(getOwner());

        // FLAG_MUTABLE lets the system fill in EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED when it
        // sends the reply. All devices share the same request code, 0.
        PendingIntent pi = PendingIntent.getBroadcast(getOwner(), 0,
                new Intent(USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
        for (UsbMassStorageDevice usbStorage : storageDevices) {
            if (usbManager.hasPermission(usbStorage.getUsbDevice()))
            // if we have a permission, read from it
            {
                HostInterfaceManager.getHostApplicationItf().addlog("检测到有权限，直接读取");
                readStorageDevice(usbStorage);
            } else
            // if we don't have permission, ask for one
            {
                HostInterfaceManager.getHostApplicationItf().addlog("检测到设备，但是没有权限，进行申请");
                usbManager.requestPermission(usbStorage.getUsbDevice(), pi);

            }
        }
        if (storageDevices.length == 0) {
            HostInterfaceManager.getHostApplicationItf().addlog("未检测到有任何存储设备插入");
        }
    }


    /**
     * Matches by UsbDevice.equals against storageDevices. A null return makes init throw inside
     * readStorageDevice's try, so that case is logged as a read failure.
     */
    private UsbMassStorageDevice findStorageDevice(UsbDevice device) {
        for (UsbMassStorageDevice usbStorage : storageDevices) {
            if (device.equals(usbStorage.getUsbDevice()))
                return usbStorage;
        }
        return null;
    }

    /**
     * Any failure is caught and logged, such as init failing or get(0) throwing on a drive without
     * partitions. usbRoot and the list then stay unchanged.
     */
    private void readStorageDevice(UsbMassStorageDevice usbStorage) {
        try {
            usbStorage.init();
            // we always use the first partition of the device
            FileSystem currentFs = usbStorage.getPartitions().get(0).getFileSystem();

            UsbFile root = currentFs.getRootDirectory();
            String usbName = currentFs.getVolumeLabel();
            HostInterfaceManager.getHostApplicationItf().addlog("正在读取U盘" + usbName);
            // Overwrites the previous root, so with two drives the one read last becomes the copy
            // target.
            usbRoot = root;
            // The entry has an empty path and a name containing "USB", which is what the click
            // handler tests to send the backup to copyToUsb.
            paths.add(new PathBean("USB存储设备", ""));
            pathAdapter.setData(paths);
            pathAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            HostInterfaceManager.getHostApplicationItf().addlog("读取失败，异常：" + e.getMessage());
        }

    }

    /**
     * Refuses when an entry of the same name created since the last detach is a folder, or is a
     * file of exactly the same length. For example, a 4096-byte file that meets a 4096-byte entry
     * is skipped, while a 5000-byte one is copied again. Otherwise the tree is copied on the
     * executor, and the page closes on the UI thread once copyFileTree returns, even if single
     * files failed.
     */
    public void copyToUsb(final File file) {
        if (usbRoot == null) {
            HostInterfaceManager.getHostApplicationItf().addlog("未检测到U盘目录");
        } else {  //检查是否已存在，提示用户删除
            if ((usbFiles != null)) {
                for (UsbFile usbFile : usbFiles) {
                    if (usbFile.getName().equals(file.getName())) {
                        if (usbFile.isDirectory()) {
                            HostInterfaceManager.getHostApplicationItf().addlog("目录" + file.getName() + "已存在，请删除后再试");
                            return;
                        } else if (usbFile.getLength() == file.length()) {
                            HostInterfaceManager.getHostApplicationItf().addlog(file.getName() + "已存在，不需要写入");
                            return;
                        }
                    }
                }
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {

                    copyFileTree(file, usbRoot);

                    getOwner().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FragmentSwitcher.getInstance().chgFragment("back");
                        }
                    });
                }
            });

        }
    }

    /**
     * Walks the local tree depth-first, making a folder on the drive for each folder and a file
     * for each file. Only items created directly under usbRoot go into usbFiles. If creating a
     * folder throws, its whole subtree is skipped; a failed file is only logged and the walk goes
     * on.
     */
    private void copyFileTree(File file, UsbFile parent) {

        if (file.isDirectory()) {
            try {
                UsbFile f = parent.createDirectory(file.getName());
                if (parent == usbRoot) {
                    usbFiles.add(f);
                }
                File[] files = file.listFiles();
                for (File file1 : files) {
                    copyFileTree(file1, f);
                }
            } catch (IOException e) {
                HostInterfaceManager.getHostApplicationItf().addlog("创建目录" + file.getName() + "时,IO异常");
            }
        } else {
            try {
                UsbFile f = parent.createFile(file.getName());
                if (parent == usbRoot) {
                    usbFiles.add(f);
                }
                writeFileToUsb(f, file);

            } catch (IOException e) {
                HostInterfaceManager.getHostApplicationItf().addlog("创建文件" + file.getName() + "时,IO异常");
            }
        }
    }

    /**
     * On any exception the partly written target is deleted from a UI-thread task, so the delete
     * runs after this method has returned and the walk has moved on.
     */
    private void writeFileToUsb(final UsbFile target, File file) {
        try {

            InputStream is = new FileInputStream(file);
            OutputStream os = new UsbFileOutputStream(target);
            copyStream(os, is);
            HostInterfaceManager.getHostApplicationItf().addlog("文件" + file.getName() + "已写入U盘");
        } catch (final Exception e) {
            getOwner().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HostInterfaceManager.getHostApplicationItf().addlog("写入" + e.getMessage() + "出错,执行删除");
                    try {
                        target.delete();
                    } catch (IOException e1) {
                        HostInterfaceManager.getHostApplicationItf().addlog("删除" + target.getName() + "失败");
                    }

                }
            });
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1, so a 20000-byte file is written as 8192,
     * 8192 and 3616 bytes. Both streams are closed here, the output first, after a flush.
     */
    private void copyStream(OutputStream os, InputStream is) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
        }
        os.flush();
        os.close();
        is.close();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop unregisters the USB receiver; it is registered again when the page comes back.
        if (!usbReceiverRegistered) {
            registerUsbReceiver();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (usbReceiverRegistered) {
            getOwner().unregisterReceiver(usbReceiver);
            // Clearing the flag stops a second onStop from unregistering again, which would throw.
            usbReceiverRegistered = false;
        }


    }

    @Override
    public String getRealName() {
        return "SubBeiFen";
    }


}
