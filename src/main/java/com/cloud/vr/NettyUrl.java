/*
 * Asks a gateway over HTTP POST for the address of the Netty server and stores it in host and
 * port. getNettyUrl sends the device id and the fixed tenant id as JSON and reads the whole reply.
 * On retCode 0 it splits data.nettyUrl at its first colon. The int result encodes the outcome, and
 * host and port change only when it is 0.
 */
package com.cloud.vr;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:重新获得Netty地址的类
 */
public class NettyUrl {
    private static final String TAG = "acvr NettyUrl";

    public String host;
    public int port;
    public static final String tenantId = "caltetix";

    /**
     * Returns 0 on success, -1 for an empty nettyUrl, -2 for a ProtocolException and -3 for other
     * I/O errors. It returns -4 for malformed JSON or missing keys, and -5 for a non-200 status or
     * a retCode other than 0.
     */
    public int getNettyUrl(String gatewayURl, String deviceID) {
        String requestUrl = gatewayURl + "/CVRGateway/api/app/getNettyUrl";
        Log.i(TAG, "RequstGetUrl:" + requestUrl);
        HttpURLConnection conn = null;
        try {
            URL url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            // Connect and read each time out after 3000 ms; a timeout surfaces as an IOException
            // and gives result -3.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);

            conn.setDoOutput(true);// 允许连接提交信息
            conn.setDoInput(true);// 允许读取信息
            conn.setUseCaches(false);//不用缓存
            conn.setRequestMethod("POST");//post方式连接服务器
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("Content-type", "application/json");

            //构建一个JSON对象，并填充属性
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", deviceID);
            jsonObject.put("tenantId", tenantId);
            String jsonparm = jsonObject.toString();
            Log.i(TAG, "requst param json : " + jsonparm);

            //开始传递参数
            OutputStream dos = conn.getOutputStream();
            dos.write(jsonparm.getBytes());
            dos.flush();
            dos.close();

            //服务器端返回相应的码
            int responseCode = conn.getResponseCode();
            String retCode = "";
            if(responseCode == 200) {
                //说明成功了
                InputStream inputStream = conn.getInputStream();
                StringBuilder stringBuilder = new StringBuilder();
                byte[] bytes = new byte[1024];
                int len = -1;
                while ((len = inputStream.read(bytes)) != -1) {
                    stringBuilder.append(new String(bytes, 0, len, "utf-8"));
                }
                inputStream.close();
                //将返回的结果json解析出来，获取其中的netty ip地址和端口
                JSONObject resultJSONbject = new JSONObject(stringBuilder.toString());
                // getJSONObject and getString throw JSONException when the key is absent, which
                // gives result -4.
                JSONObject data = resultJSONbject.getJSONObject("data");
                retCode = resultJSONbject.getString("retCode");
                Log.i(TAG, stringBuilder.toString() + "retCode:" + retCode);
                if(retCode.equals("0")) {
                    if (data != null) {
                        String nettyUrl = data.getString("nettyUrl");
                        if (nettyUrl != null && !nettyUrl.equals("")) {
                            // The value must hold a colon; for example gw:9000 gives host gw and
                            // port 9000.
                            host = nettyUrl.substring(0, nettyUrl.indexOf(":"));
                            port = Integer.parseInt(nettyUrl.substring(nettyUrl.indexOf(":")+1, nettyUrl.length()));
                            Log.i(TAG, "host:" + host + " port: " + port);
                            return 0;
                        } else {
                            Log.i(TAG, "nettyUrl:" + nettyUrl);
                            return -1;
                        }
                    }
                } else {
                    return -5;
                }
            } else {
                return -5;
            }
        } catch (ProtocolException e) {
            // ProtocolException must be caught before IOException, its superclass, otherwise this
            // clause would not compile.
            return -2;
        } catch (IOException e) {
            return -3;
        } catch (JSONException e) {
            return -4;
        } finally {
            // Releases the socket and its streams on every path, including errors and non-200 answers.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return -5;
    }
}
