package com.velneria.accountbook.api.service;

import com.velneria.accountbook.model.AppUpdate;

import io.reactivex.Observable;
import retrofit2.http.GET;

/**
 * The update check, against the update server (AppConstants.getUpdateServerUrl()).
 */
public interface AppUpdateService {
    /**
     * A relative path, resolved against the update server's base URL, which always ends with a
     * slash.
     */
    @GET("update.json")
    Observable<AppUpdate> checkUpdate();
}
