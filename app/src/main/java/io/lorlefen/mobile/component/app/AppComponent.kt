/*
 * Dagger singleton component, built from AppModule and the support injection module, that fills
 * the @Inject fields declared in App and CommonActivity.
 */
package io.lorlefen.mobile.component.app

import dagger.Component
import dagger.android.support.AndroidSupportInjectionModule
import io.lorlefen.mobile.App
import io.lorlefen.mobile.component.activity.CommonActivity
import javax.inject.Singleton

@Singleton
@Component(modules = [AndroidSupportInjectionModule::class, AppModule::class])
interface AppComponent {
    fun inject(app: App)
    fun inject(activity: CommonActivity)
}
