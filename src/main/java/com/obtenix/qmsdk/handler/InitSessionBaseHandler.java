/*
 * Opens an encrypted session with the server, then hands control to a subclass. initSession loads
 * the server public key and client private key from preferences, falling back to a bundled
 * qmkey.txt asset and caching what it reads there. It passes the app's IV and key through
 * CipherUtil.makeRSABlock with both keys and sends the result through Utilities.initSession, with
 * this handler as callback. A retcode 1 reply reaches processMessage, which ignores the payload
 * and calls afterInitSession, so subclasses put their next request there; failures go to the
 * inherited onError.
 */
package com.obtenix.qmsdk.handler;

import com.renbenix.common.c2s.InitSession;
import com.renbenix.plugincommon.HostInterfaceManager;
import com.renbenix.util.CipherUtil;
import com.renbenix.util.JsonUtils;
import com.renbenix.util.LocalFilePreference;
import com.renbenix.util.PreferenceUtil;
import com.obtenix.qmsdk.QMCoreApi;
import com.obtenix.qmsdk.common.util.App;
import com.obtenix.qmsdk.net.Utilities;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.InputStream;

import org.json.JSONObject;

public abstract class InitSessionBaseHandler extends ResultHandler {

    @Override
    public void processMessage(String result) {
        afterInitSession();
    }

    public void initSession()
    {
        String publicKey= PreferenceUtil.getInstance().getString("server_public_key","");
        String privateKey=PreferenceUtil.getInstance().getString("client_private_key","");
        // An empty string means the key was never stored. If either key is missing, both are
        // reloaded from the asset.
        if (publicKey.equals("")||privateKey.equals("")) {
            try {
                InputStream is= QMCoreApi.ctx.getResources().getAssets().open("qmkey.txt");
                // The buffer is sized from available() and filled by one read call before the
                // bytes are decoded as UTF-8 and trimmed for JSON parsing.
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                String result = new String(buffer,"UTF-8").trim();
                JSONObject object = new JSONObject(result);
                publicKey = object.getString("server_public_key");
                privateKey= object.getString("client_private_key");
                PreferenceUtil.getInstance().setString("server_public_key",publicKey);//保存服务端rsa公钥
                PreferenceUtil.getInstance().setString("client_private_key",privateKey);//保存客户端rsa私钥
            }catch (Exception ex){
                ThrowableExtension.printStackTrace(ex);
                HostInterfaceManager.getHostApplicationItf().addlog("get qmkey fail");
            }
        }

        if (!publicKey.equals("")&&!privateKey.equals("")) {
            InitSession initSession = new InitSession();
            initSession.setEncrypt_type(1);
            String ivStr = App.getInst().getIv();
            String iv = CipherUtil.makeRSABlock(ivStr, publicKey, privateKey);
            // A null result is treated as unusable keys. LocalFilePreference.decrept() runs, both
            // keys are read again from preferences, the IV is wrapped again, and the key below is
            // wrapped with the reread pair.
            if (iv == null) {
                LocalFilePreference.decrept();
                publicKey= PreferenceUtil.getInstance().getString("server_public_key","");
                privateKey=PreferenceUtil.getInstance().getString("client_private_key","");
                iv = CipherUtil.makeRSABlock(App.getInst().getIv(), publicKey, privateKey);
            }
            initSession.setIv(iv);
            String keyStr = App.getInst().getKey();
            String key = CipherUtil.makeRSABlock(keyStr, publicKey, privateKey);
            initSession.setKey(key);

            Utilities u = new Utilities();
            // The request is sent as JSON with this handler as callback, so the reply goes through
            // handleMessage and, on retcode 1, reaches afterInitSession.
            u.initSession(JsonUtils.objectToJson(initSession), this);
        } else {
            HostInterfaceManager.getHostApplicationItf().addlog("server_public_key or client_private_key isnul");
        }
    }

    /**
     * Runs once the server has accepted the session. The retry flow in ResultHandler builds and
     * posts its login request here.
     */
    protected abstract void afterInitSession();
}
