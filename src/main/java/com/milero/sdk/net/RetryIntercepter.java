/*
 * An OkHttp interceptor that repeats the same request until it gets a 2xx response or runs out of
 * attempts, sleeping a fixed interval between tries. A thrown exception and a non-2xx response
 * both count as a failed attempt. The Builder supplies the limits, by default 3 attempts and 2000
 * ms.
 */
package com.milero.sdk.net;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import com.milero.sdk.util.LogUtil;

import java.io.IOException;

public class RetryIntercepter implements Interceptor {

    /**
     * executionCount is the total number of attempts, including the first, not the number of
     * retries.
     */
    public int executionCount;
    public long retryInterval;

    public RetryIntercepter(RetryIntercepter.Builder builder) {
        this.executionCount = builder.executionCount;
        this.retryInterval = builder.retryInterval;
    }

    /**
     * The same interval is returned for every retry, so there is no backoff.
     */
    public long getRetryInterval() {
        return retryInterval;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // 执行请求
        Response response = doRequest(chain, request);

        // Only retries are counted, and the loop allows executionCount - 1 of them. With 3 there
        // is a first try plus retries at retryNum 0 and 1, three attempts in all. A value of 1, 0
        // or less gives no retry.
        int retryNum = 0;

        // An unsuccessful response is closed before the next attempt (okhttp refuses a new request
        // while one is open). The last attempt's response is returned even when unsuccessful; only
        // a last attempt that failed with an exception ends in the IOException below.
        while ((response == null || !response.isSuccessful()) && retryNum < executionCount - 1) {
            LogUtil.i("intercept Request is not successful - {}", retryNum);

            // 延时重试
            final long nextInterval = getRetryInterval();
            try {
                LogUtil.i("Wait for {}", nextInterval);
                // The sleep blocks the thread running the call. If it is interrupted, the flag is
                // restored and the retry goes ahead at once.
                Thread.sleep(nextInterval);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }

            // 递增至指定的重试次数
            retryNum++;
            if (response != null) {
                response.close();
            }
            response = doRequest(chain, request);
        }

        // 返回最终的response
        if (response != null) {
            return response;
        } else {
            throw new IOException("response null exception");
        }
    }

    /**
     * Any exception from proceed is logged and turned into null, so the loop treats it as a failed
     * attempt. The original exception is not rethrown, and the final IOException carries only a
     * generic message.
     */
    private Response doRequest(Chain chain, Request request) {
        Response response = null;
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            response = null;
            LogUtil.e("------------网络异常 : " + e.getMessage());
        }

        return response;
    }


    public static final class Builder {

        /**
         * These defaults mean three attempts, 2000 ms apart, unless the builder methods change
         * them.
         */
        public int executionCount = 3;
        public long retryInterval = 2000L;

        public RetryIntercepter build() {
            return new RetryIntercepter(this);
        }

        public Builder executionCount(final int count) {
            this.executionCount = count;
            return this;
        }

        public Builder retryInterval(final long time) {
            this.retryInterval = time;
            return this;
        }
    }

}
