package com.velneria.accountbook.api;

import com.velneria.accountbook.AppConstants;
import com.velneria.accountbook.api.service.AppUpdateService;
import com.velneria.accountbook.util.backup.AutoBackupState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

/**
 * Creates the Retrofit services. The update service talks JSON to the update server; every other
 * service is the WebDAV one and talks XML to the WebDAV server. Both addresses are read from the
 * settings on each call, so a changed setting takes effect for the next service created. WebDAV
 * calls carry the stored backup account unless they bring their own.
 */
public final class ApiFactory {
    /**
     * Plain client for the update server, so the WebDAV account is never added to those requests.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final OkHttpClient davClient = new OkHttpClient.Builder().addInterceptor(ApiFactory::addDavAccount).build();
    private static final Map<String, Retrofit> retrofits = new HashMap<>();

    private ApiFactory() {
    }

    public static <T> T create(Class<T> service) {
        // Matched by class identity. Only AppUpdateService goes to the update server; any other
        // interface is treated as a WebDAV service.
        if (service == AppUpdateService.class) {
            return retrofit(AppConstants.getUpdateServerUrl(), "json", client, GsonConverterFactory.create()).create(service);
        }
        return retrofit(AppConstants.getDavServerUrl(), "xml", davClient, SimpleXmlConverterFactory.create()).create(service);
    }

    private static okhttp3.Response addDavAccount(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String[] account = AutoBackupState.getAccountConfig();
        // A request that already has an Authorization header keeps it, so a call may bring its own
        // account. If either stored part is null, the request goes out unchanged.
        if (request.header("Authorization") != null || account[0] == null || account[1] == null) {
            return chain.proceed(request);
        }
        return chain.proceed(request.newBuilder()
                .header("Authorization", Credentials.basic(account[0], account[1], StandardCharsets.UTF_8)).build());
    }

    /**
     * synchronized because HashMap is not thread-safe; this keeps the get and the put as one step.
     */
    private static synchronized Retrofit retrofit(String baseUrl, String format, OkHttpClient client, Converter.Factory converter) {
        String key = format + " " + baseUrl;
        Retrofit retrofit = retrofits.get(key);
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(converter)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            retrofits.put(key, retrofit);
        }
        return retrofit;
    }
}
