/*
 * Adapts Retrofit's callback into two abstract hooks: onSuccess receives the response body as a
 * string, and onError receives a code and message. Bodies beginning with LSEC are XOR-decoded
 * before onSuccess is called. Transport failures map to code -2, and unreadable or empty failed
 * responses map to -1.
 */
package com.melneza.api;

import okhttp3.ResponseBody;

import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 网络请求回调
 */

public abstract class HttpCallback implements Callback<ResponseBody> {
    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        Logger.log("HttpCallback", "=====response===>" + response.code());
        String str = null;
        try {
            // A missing body or a read error lands in the catch block and reports -1.
            str = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
            onError(-1, "请求失败，请稍后再试code=-1");
            return;
        }
        boolean blank = StringUtils.isEmpty(str);
        // A non-empty body reaches onSuccess even when the HTTP status is an error.
        if (blank && !response.isSuccessful()) {  //没有返回内容并且请求失败，就直接返回错误信息
            onError(-1, "请求失败，请稍后再试code=-2");
        } else if (!StringUtils.isEmpty(str)) {
            // LSEC开头的内容：第8、9位为密钥，其后按奇偶位异或解密，末尾32位不参与
            if (str.startsWith("LSEC") && str.length() > 42) {
                char even = str.charAt(8);
                char odd = str.charAt(9);
                StringBuilder sb = new StringBuilder();
                // Decoding covers indices 10 up to length-32. For length 43 only index 10 is
                // decoded, using the even key. Index 11 would use the odd key.
                for (int i = 10; i < str.length() - 32; i++) {
                    char ch = str.charAt(i);
                    if ((i - 10) % 2 == 0) {
                        sb.append((char) (ch ^ even));
                    } else {
                        sb.append((char) (ch ^ odd));
                    }
                }
                str = sb.toString();
                onSuccess(str);
            } else {
                onSuccess(str);
            }
        } else {
            // A successful response with an empty body still calls onSuccess, passing that empty
            // string.
            onSuccess(str);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        t.printStackTrace();
        // Network and call failures report -2 with the throwable's message.
        onError(-2,t.getMessage());
    }

    public abstract void onError(int code, String msg);

    public abstract void onSuccess(String result);
}
