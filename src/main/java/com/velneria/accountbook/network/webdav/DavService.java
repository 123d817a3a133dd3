package com.velneria.accountbook.network.webdav;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Url;

/**
 * The WebDAV calls of the backup. Every path is a server path such as "/dav/AccountBook/2024-05"
 * or an href the server listed; ApiFactory resolves it against the WebDAV server's address.
 */
public interface DavService {

    /**
     * Checks the account by making the backup folder with it, the first step of every backup.
     */
    @HTTP(method = "MKCOL")
    Observable<ResponseBody> verifyAccount(@Url String path, @Header("Authorization") String authorization);

    /**
     * MKCOL; a folder that is there already gives a refusal that the backup goes past.
     */
    @HTTP(method = "MKCOL")
    Observable<Response<ResponseBody>> createDirectory(@Url String path);

    /**
     * Depth 1 lists the folder and its direct entries only, never deeper levels.
     */
    @Headers("Depth: 1")
    @HTTP(method = "PROPFIND")
    Observable<Response<ResponseBody>> getDirectory(@Url String path);

    /**
     * The folder itself first, then its entries.
     */
    @Headers("Depth: 1")
    @HTTP(method = "PROPFIND")
    Observable<DavBean> propfind(@Url String href);

    @HTTP(method = "PUT", hasBody = true)
    Observable<Response<ResponseBody>> upload(@Url String path, @Body RequestBody file);

    /**
     * Wrapped in Response, so a 404 or 401 arrives as a value to inspect instead of an error in
     * the stream.
     */
    @HTTP(method = "GET")
    Observable<Response<ResponseBody>> get(@Url String href);

    @HTTP(method = "DELETE")
    Observable<Response<ResponseBody>> delete(@Url String href);
}
