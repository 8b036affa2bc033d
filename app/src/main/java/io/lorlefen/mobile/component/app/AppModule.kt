package io.lorlefen.mobile.component.app

import dagger.Module
import dagger.Provides
import io.lorlefen.mobile.App
import io.lorlefen.mobile._common.UserDefaults
import io.lorlefen.mobile._network.Api
import io.lorlefen.mobile._network.ApiProvider
import io.lorlefen.mobile.push.CommonFirebaseMessagingService
import javax.inject.Singleton

@Module
class AppModule(val app: App) {

    @Provides
    @Singleton
    fun getApplication() = app

    @Provides
    @Singleton
    fun getUserDefaults(): UserDefaults = UserDefaults(app)

    /**
     * Instances the system starts for incoming pushes and new tokens use the no-arg constructor, so
     * they do not get this app reference and look it up when they first need it.
     */
    @Provides
    @Singleton
    fun getPushService(): CommonFirebaseMessagingService = CommonFirebaseMessagingService(app)

    /**
     * This builds an ApiProvider of its own, a different instance from the one getNetworkUtil
     * provides.
     */
    @Provides
    @Singleton
    fun getApi(): Api = ApiProvider(app).provideMyApi()

    @Provides
    @Singleton
    fun getNetworkUtil() = ApiProvider(app)
}
