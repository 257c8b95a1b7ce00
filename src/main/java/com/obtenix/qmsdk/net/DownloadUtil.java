package com.obtenix.qmsdk.net;

import android.os.Environment;

import com.obtenix.qmsdk.QMCoreApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a URL into folder dir under the app's folder on external storage, keeping the URL's
 * file name.
 */
public class DownloadUtil {
    private static DownloadUtil inst;
    private final OkHttpClient client = new OkHttpClient();

    public interface OnDownloadListener {
        void onDownloadSuccess();

        void onDownloading(int progress);

        void onDownloadFailed();
    }

    public static synchronized DownloadUtil get() {
        if (inst == null) {
            inst = new DownloadUtil();
        }
        return inst;
    }

    public void download(final String url, final String dir, final OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    listener.onDownloadFailed();
                    return;
                }
                File folder = new File(Environment.getExternalStorageDirectory() + "/" + QMCoreApi.getParentFileName() + "/" + dir);
                folder.mkdirs();
                File file = new File(folder, url.substring(url.lastIndexOf('/') + 1));
                long total = response.body().contentLength();
                long done = 0;
                byte[] buf = new byte[4096];
                try (InputStream is = response.body().byteStream(); OutputStream os = new FileOutputStream(file)) {
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        os.write(buf, 0, len);
                        done += len;
                        if (total > 0) {
                            listener.onDownloading((int) (done * 100 / total));
                        }
                    }
                } catch (IOException e) {
                    listener.onDownloadFailed();
                    return;
                }
                listener.onDownloadSuccess();
            }
        });
    }
}
